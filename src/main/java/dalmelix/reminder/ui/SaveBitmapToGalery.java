package dalmelix.reminder.ui;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class SaveBitmapToGalery
{

    /**
     * Writes the bitmap as img<name>.png into the public Downloads folder; failures are only
     * printed, never reported to the caller.
     */
    public static void SaveBitmapToGalery(Bitmap btm, String name)
    {
        File filepath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        File dir = new File(filepath.getAbsolutePath() + "/img" + name +".png");
        try
        {
            dir.createNewFile();
            try (FileOutputStream fos = new FileOutputStream(dir)) {
                btm.compress(Bitmap.CompressFormat.PNG, 100, fos);
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

// Сохраняем изображение в автомантически созданный каталог

    public static Uri saveImageToLocalStore(Bitmap finalBitmap, String fileName, boolean overwrite) {
    // Files go to external storage under temp; with overwrite false an existing file is returned
    // untouched, otherwise it is deleted and rewritten.
    final String path = Environment.getExternalStorageDirectory().toString();

    File dir = new File(path + "/temp");
    dir.mkdirs();
    File file = new File(dir, fileName);
    Uri fileUri;
    if(file.exists ()) {
        if (!overwrite){
            fileUri = Uri.parse(file.getAbsolutePath());
            return fileUri;
        }
        else {
            file.delete ();
        }
    }

    try (FileOutputStream out = new FileOutputStream(file)) {
        // compress reports a failed write (a full disk) by returning false.
        if (!finalBitmap.compress(Bitmap.CompressFormat.PNG, 100, out))
            throw new IOException("PNG not written: " + file);
        out.flush();
    }catch (Exception e) {
           e.printStackTrace();
           // No file, or a partial one, is left behind; null tells the caller nothing was saved.
           file.delete();
           return null;
          }
    // The returned Uri is a bare path with no scheme.
    fileUri = Uri.parse(file.getAbsolutePath());
    return fileUri;
}

    /**
     * Returns the path for temp/fileName if that file exists, else null; it also creates the temp
     * folder.
     */
    public static Uri getUriIfFileExistInLocalStore (String fileName){
        final String path = Environment.getExternalStorageDirectory().toString();
        Uri fileUri;
        File dir = new File(path + "/temp");
        dir.mkdirs();
        File file = new File(dir, fileName);
        if(file.exists ()) {
            fileUri = Uri.parse(file.getAbsolutePath());
            return fileUri;
        }
        else
            return null;
    }




}
