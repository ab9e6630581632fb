/*
 * Draws a reminder card onto this view or onto an off-screen bitmap: an optional background
 * drawable, an icon at the left, a countdown text, a title, a date and a time. setCursor reads the
 * row map, builds the four text entries, loads the icon from assets and the background from an XML
 * resource, and then calls resizeAllImage. That method lays every item out as fixed fractions of
 * the border rectangle, and onSizeChanged runs it again when the view resizes. doDraw paints only
 * from the stored positions, so layout has to run before drawing for the text to land in place.
 * getBitmap renders the same content at the border size.
 */
package countdown.reminder.widget;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;

import dalmelix.reminder.dialogs.MyFontPickerDialog;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import org.xmlpull.v1.XmlPullParserException;

public class CanvasDrawView extends View {
    /**
     * Padding in dp around the icon; setCursor converts it to pixels.
     */
    public static int ICON_PADDING_DP = 4;

    /**
     * Each resizeAllImage call replaces it with a square copy scaled to the view height minus the
     * padding on both sides.
     */
    Bitmap bmpIcon;
    Drawable drawableBackground;
    /**
     * Drawing area. left and top stay 0, so right and bottom act as its width and height.
     */
    Rect recrBorders;
    Paint paint;

    public Map<String, Object> cursorMap;

    /**
     * fontSize is in pixels, converted from the row's fontsize in sp; 0 selects auto-fit text.
     * alpha (0 to 255) is applied to the background drawable.
     */
    private Integer fontSize, alpha;
    private Typeface tface;

    private int iconPadding;

    /**
     * Holds one text and its layout result. A non-zero subString is the number of leading
     * characters that get drawn.
     */
    public class CanvasTextParams {
        public int color;
        public int x, y, textSize;
        public int subString;
        public String text = "";

        public CanvasTextParams(String _text, int _color) {
            text = _text;
            color = _color;
        }

        public String toString() {
            return (text + ",x=" + x + ",y=" + y + ", Size=" + textSize );
        }
    }

    /**
     * Null until setCursor runs; drawText skips null entries.
     */
    CanvasTextParams dateParams=null, raznostDatParams = null, titleParams = null, timeParams = null;

    public CanvasDrawView(Context context) {
        super(context);
        initialization();
    }

    public CanvasDrawView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialization();
    }

    public CanvasDrawView(Context context, AttributeSet attrs, int defStyleAttr) {
        super( context, attrs, defStyleAttr );
        initialization();
    }

    public CanvasDrawView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super( context, attrs, defStyleAttr, defStyleRes );
        initialization();
    }

    public void initialization() {
        paint = new Paint();
        paint.setAntiAlias(true);
        alpha = 255;
        // A view has no size while it is constructed, so this rectangle starts empty until
        // setBorders or onSizeChanged sets it.
        recrBorders = new Rect(0, 0, getWidth(), getHeight());
    }

    /**
     * Only the size changes and no layout runs here. AlarmActivity calls this before setCursor, so
     * the layout done in setCursor uses these sizes.
     */
    public void setBorders(int right, int bottom) {
        recrBorders.right = right; recrBorders.bottom = bottom;
    }

    @Override
    protected void onSizeChanged(int width , int height , int oldWidth , int oldHeight ) {
        super.onSizeChanged(width , height , oldWidth , oldHeight );
        recrBorders.right = width; recrBorders.bottom = height;
        resizeAllImage(width, height);
    }

    public void resizeAllImage(int width,  int height) {
        // A zero size would make createScaledBitmap throw, so layout waits for a real size.
        if (width == 0 || height == 0)
            return;
        if (bmpIcon!=null)
            bmpIcon = resize(height-iconPadding*2, height-iconPadding*2, bmpIcon);
        if (drawableBackground!=null)
            drawableBackground.setBounds(0, 0, width, height);
        if (raznostDatParams!=null) {
            // The box is given as fractions of the borders. For an 840 x 210 card it becomes left
            // 652, top 32, right 826, bottom 138.
            RectF rectForText = new RectF(0.77619f, 0.15238f, 0.98333f, 0.657143f);
            Rect targetRect =
                    new Rect((int) (recrBorders.right*rectForText.left), (int) (recrBorders.bottom*rectForText.top),
                            (int) (recrBorders.right*rectForText.right), (int) (recrBorders.bottom*rectForText.bottom));
            getBoundedTextParams(raznostDatParams, targetRect, Gravity.CENTER_HORIZONTAL + Gravity.CENTER_VERTICAL);
        }
        if (titleParams!=null && titleParams.text.length()>0) {
            // For an 840 x 210 card the title box is left 210, top 20, right 640, bottom 80. With
            // fontSize 0 the text is sized to fit; otherwise the set size is kept and the text is
            // cut to fit.
            RectF rectForText = new RectF(0.25f, 0.095238f, 0.7619f, 0.38095f);
            Rect targetRect =
                    new Rect((int) (recrBorders.right*rectForText.left), (int) (recrBorders.bottom*rectForText.top),
                            (int) (recrBorders.right*rectForText.right), (int) (recrBorders.bottom*rectForText.bottom));
            // fontSize is set in setCursor before titleParams is created, so it has a value by the
            // time this branch runs.
            if (fontSize==0)
                getBoundedTextParams(titleParams, targetRect, Gravity.LEFT);
            else
                getBoundedTextParams(titleParams, targetRect, Gravity.LEFT, fontSize);
        }
        if (dateParams!=null) {
            RectF rectForText = new RectF(0.25f, 0.68571f, 0.7619f, 0.914285f);
            Rect targetRect =
                    new Rect((int) (recrBorders.right*rectForText.left), (int) (recrBorders.bottom*rectForText.top),
                    (int) (recrBorders.right*rectForText.right), (int)  (recrBorders.bottom*rectForText.bottom));
            getBoundedTextParams(dateParams, targetRect, Gravity.LEFT);
        }
        if (timeParams!=null) {
            RectF rectForText = new RectF(0.8047619f, 0.68571f, 0.957143f, 0.914285f);
            Rect targetRect =
                    new Rect((int) (recrBorders.right*rectForText.left), (int) (recrBorders.bottom*rectForText.top),
                            (int) (recrBorders.right*rectForText.right), (int) (recrBorders.bottom*rectForText.bottom));
            getBoundedTextParams(timeParams, targetRect, Gravity.CENTER_HORIZONTAL+Gravity.CENTER_VERTICAL);
        }
    }

    public Bitmap getIcon() {
        return bmpIcon;
    }

    @Override
    public void onDraw(Canvas canvas) {
        doDraw(canvas);
    }

    public void doDraw(Canvas canvas) {
        paint.setColor(Color.YELLOW);
        // Items are painted in this order, so later ones cover earlier ones: background, then
        // icon, then the four texts.
        if (drawableBackground!=null)
            drawableBackground.draw(canvas);
        if (bmpIcon != null)
            canvas.drawBitmap(bmpIcon, iconPadding, iconPadding, paint);
        drawText(raznostDatParams, canvas);
        drawText(titleParams, canvas);
        drawText(dateParams, canvas);
        drawText(timeParams, canvas);

        paint.setColor(Color.BLACK);

        // With no row map set, a blue rectangle fills the borders instead.
        if (cursorMap == null) {
            paint.setColor(Color.BLUE);
            canvas.drawRect(recrBorders, paint);
        }
    }

    private void drawText(CanvasTextParams textparams, Canvas canvas) {
        if (textparams != null) {
            paint.setTextSize(textparams.textSize);
            paint.setColor(textparams.color);
            // A subString of 0 means the whole text; only the fixed-size layout sets it to
            // anything else.
            if (textparams.subString==0)
                canvas.drawText(textparams.text, textparams.x, textparams.y, paint);
            else
                canvas.drawText(textparams.text.substring(0, textparams.subString), textparams.x, textparams.y, paint);
        }
    }

    public void setCursor(Map<String, Object> map) {
        cursorMap = map;

        DisplayMetrics displaymetrics = getContext().getResources().getDisplayMetrics();
        // For example, 4 dp at density 2.0 gives 8 px.
        iconPadding=(int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                ICON_PADDING_DP, displaymetrics);
        // toString is called on these values, so these columns need non-null values.
        String linkIcon = cursorMap.get("linktoicon").toString(),
                linkBackground = cursorMap.get("linktobackground").toString(),
                sFontPath = cursorMap.get("fontpath").toString();
        // A stored size of 0 stays 0 after conversion and selects auto-fit in resizeAllImage.
        fontSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP,
                ((int)cursorMap.get("fontsize")), displaymetrics);
        if (sFontPath.length()>0)
            tface = MyFontPickerDialog.getTypeface(sFontPath);
        else
            tface = Typeface.DEFAULT;
        paint.setTypeface(tface);

        long lonTime = (long) cursorMap.get("datetime");
        int nTextColor = (int) cursorMap.get("textcolor");
        alpha = (Integer) cursorMap.get("alpha");

        raznostDatParams = new CanvasTextParams( MyStrings.getRaznostDat(lonTime,0,getContext()), nTextColor);

        String strHead = cursorMap.get("title").toString();
        // An empty title falls back to the description. With auto-fit, text longer than 15
        // characters is cut to 15 plus "...", so a 20-character title becomes 18 characters.
        if (strHead.length() == 0)
            strHead = cursorMap.get("description").toString();
        if (fontSize==0 && strHead.length() > 15)
            strHead = strHead.substring(0, 15) + "...";
        titleParams = new CanvasTextParams( strHead, nTextColor);
        dateParams = new CanvasTextParams(MyStrings.GetLocaleDay(lonTime,getContext()), nTextColor);
        timeParams = new CanvasTextParams(MyStrings.GetLocaleTime(lonTime,getContext()), nTextColor);

        try {
            // todo: сделать проверку ошибки иконки и айдишников
            if (linkIcon.length() > 0) {
                InputStream is =
                        getContext().getAssets().open(linkIcon);
                bmpIcon = BitmapFactory.decodeStream(is);
                is.close();
            }
            if (linkBackground.length() > 0) {
                Resources rs = getContext().getResources();
                // The last four characters of the link are dropped to get an xml resource name in
                // the app package, so "card.xml" becomes "card".
                XmlResourceParser xrp = rs.getXml( rs.getIdentifier(linkBackground.substring(0, linkBackground.length()-4),
                        "xml", getContext().getPackageName()) );

                drawableBackground =
                        Drawable.createFromXml(rs, xrp);
                xrp.close();
                drawableBackground.setAlpha(alpha);
            }
        } catch (IOException ex) {
            ex.printStackTrace();
            bmpIcon = null;
        } catch (Resources.NotFoundException e) {
            e.printStackTrace();
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        }
        // If the borders are still 0, this returns early and onSizeChanged performs the layout
        // later.
        resizeAllImage( recrBorders.right ,  recrBorders.bottom);
    }

    public  Bitmap resize(int reqWidth, int reqHeight, Bitmap icon) {
        // The filtered copy replaces the reference; the earlier bitmap is not recycled here.
        icon = Bitmap.createScaledBitmap(icon, reqWidth, reqHeight, true );
        return icon;
    }

    public Bitmap getBitmap() {
        // The bitmap takes the border size, so the borders must be non-zero first or createBitmap
        // throws.
        Bitmap bitmap = Bitmap.createBitmap(recrBorders.right, recrBorders.bottom, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        doDraw(canvas);
        return bitmap;
    }

    public void drawboundedtext(Canvas canvas, Paint paint, String text, Rect targetRect) {
        // As used here, sizes[0] is the text size, sizes[1] the text width and sizes[2] the text
        // height.
        int[] sizes = MyStrings.determineMaxTextSizeWithBounds(text, targetRect, tface);
        paint.setTextSize(sizes[0]);

        // Now just vertically center the text and draw with the nicely measured text
        // height of sizes[2]
        int x = targetRect.left + Math.max( (targetRect.width() - sizes[1])>>1, 0);
        // The baseline is raised from the bottom by half the spare height. For example, a box 100
        // px high with text 40 px high gives bottom − 30.
        int y = targetRect.bottom - Math.max((targetRect.height() - sizes[2])>>1, 0);
        canvas.drawText(text, x, y, paint);
    }

    /*** Find out where the text must start horizontally, and where it must be passed to canvas.drawText() to be nicely
     *  vertically centered within targetRect.
     * @param paramsForText
     * @param gravity
     * @return CanvasTextParams
     */
     public CanvasTextParams getBoundedTextParams(CanvasTextParams paramsForText, Rect targetRect, int gravity)
    {
        int[] sizes = MyStrings.determineMaxTextSizeWithBounds(paramsForText.text, targetRect, tface);

        int x = targetRect.left;
        int y = targetRect.bottom;

        // Gravity is compared by equality, so only these exact values center the text.
        // Gravity.LEFT leaves x at the left edge and the baseline at the bottom.
        if (gravity == (Gravity.CENTER_HORIZONTAL+Gravity.CENTER_VERTICAL) || gravity == Gravity.CENTER_HORIZONTAL)
            x += Math.max( (targetRect.width() - sizes[1])>>1, 0);
        if (gravity == (Gravity.CENTER_HORIZONTAL+Gravity.CENTER_VERTICAL) || gravity == Gravity.CENTER_VERTICAL)
            y -= Math.max((targetRect.height() - sizes[2])>>1, 0);

        paramsForText.textSize = sizes[0];
        paramsForText.x = x;
        paramsForText.y = y;

        return paramsForText;
    }

     public CanvasTextParams getBoundedTextParams(CanvasTextParams paramsForText, Rect targetRect,
                                                  int gravity, int size)
     {
         // In this version sizes[0] is a character count that becomes subString. The baseline
         // starts one text height below the top edge, so vertical centering adds to y instead of
         // subtracting.
         int[] sizes = MyStrings.determineMaxTextWithBounds(paramsForText.text, targetRect, tface, size);

         int x = targetRect.left;
         int y = targetRect.top + sizes[2];

         if (gravity == (Gravity.CENTER_HORIZONTAL+Gravity.CENTER_VERTICAL) || gravity == Gravity.CENTER_HORIZONTAL)
             x += Math.max( (targetRect.width() - sizes[1])>>1, 0);
         if (gravity == (Gravity.CENTER_HORIZONTAL+Gravity.CENTER_VERTICAL) || gravity == Gravity.CENTER_VERTICAL)
             y += Math.max((targetRect.height() - sizes[2])>>1, 0);

         // The requested size is kept as is; the text is fitted by cutting characters.
         paramsForText.textSize = size;
         paramsForText.subString = sizes[0];
         paramsForText.x = x;
         paramsForText.y = y;

         return paramsForText;
    }

    //todo стереть работу с текстом из виджета. Все отрисовать здесь!!!
    public void clearBackground() {
        // AlarmActivity calls this after taking the drawable with getBackground, so the card
        // background is painted only once.
        drawableBackground = null;
    }

    /**
     * This overrides View.getBackground: it returns the card drawable loaded in setCursor, not the
     * view's own background.
     */
    public Drawable getBackground() {
        return drawableBackground;
    }

    @Override
    public String toString() {
        // The text entries are null until setCursor has run.
        return ( titleParams.text + " " + dateParams.text + " " + timeParams.text);
    }
}
