/*
 * Provides helpers that work through one instance holding a Context: screen measures and scaling,
 * splitting paths, copying and deleting files, unpacking zips after checking that every entry
 * stays inside the target folder, a category/subcategory lookup filled from JSON, lazily built AWS
 * S3 transfer objects and a plain HTTP GET reader. The screen and resource methods read from the
 * stored context, so it must be valid before they run. Category data sits in static fields shared
 * by all instances: splitCategories fills the category map, and formatSubcategories (through
 * getSubcategories) fills the priority map that getPriority reads. Most methods catch exceptions,
 * log them and return a default value instead of throwing.
 */
package com.pelriro;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.util.Log;

import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferObserver;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;
import com.amazonaws.regions.Region;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.s3.AmazonS3Client;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.model.FileHeader;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Clase con métodos de utilidad general para la aplicación
 */
public class Utils {
    // mapa con clave categoría y valor subcategorías
    private static Map<String,String> categories_map=new HashMap<String, String>();
    // mapa con clave subcategoría y valor prioridad
    private static Map<String,String> subcategories_map=new HashMap<String, String>();
    /**
     * Category names in the order splitCategories read them; static, so each instance sees the
     * latest call.
     */
    private static String[] categories;
    /**
     * Parallel to priorities: index x of each array describes the same subcategory, and
     * formatSubcategories rebuilds both together.
     */
    private static String[] subcategories;
    private static String[] priorities;
    private static String TAG="es.itbook.pelriro.Global";

    /**
     * Source of the display metrics, configuration and resources read by the screen methods; set
     * once in the constructor.
     */
    Context ctx;
    String[] cat_key;
    JSONObject[] subcat_info;
    /**
     * The three AWS objects are built on first request and then reused by this instance;
     * getTransferUtility builds the S3 client, which builds the credentials provider.
     */
    private CognitoCachingCredentialsProvider sCredProvider;
    private AmazonS3Client sS3Client;
    private TransferUtility sTransferUtility;

    /**
     * Only stores the context; the AWS objects and category data are built later, when first asked
     * for.
     */
    public Utils(Context ctx) {
        try {
            this.ctx=ctx;
        } catch (Exception e) {
            Log.d(TAG, "Error en el constructor de la clase Global");
            e.printStackTrace();
        }
    }

    /*
        Crea el margen de la pieza depediendo del ancho que tenga
     */
    public int obtenerMargenRevistas(float screenWidth,int altura,int title_margin,int cover_img_margin_proportional,int cover_img_margin_diferential){

        // Fits as many covers as possible in one row and spreads the leftover width evenly between
        // them. Item width is altura plus the three margins. Example with screenWidth 1000, altura
        // 200, title_margin 20, other margins 0 and a scaled margin of 15: amount = 980/235 = 4,
        // available = 1000 - 880 - 20 = 100, result 25. If not even one item fits, amount is 0 and
        // the division throws ArithmeticException; the catch then returns margin_left.
        int amount, margin_left=0;
        try {
            margin_left=getScaledWidth(15);
            amount = (int) ((screenWidth-title_margin)/((altura+title_margin+cover_img_margin_proportional+cover_img_margin_diferential)+margin_left));
            int available = (int) screenWidth-((altura+title_margin+cover_img_margin_proportional+cover_img_margin_diferential)*amount)-(title_margin);

            if(available>0)
                return available/amount;
            else
                return getScaledWidth(15);
        } catch (Exception e) {
            Log.w(TAG, "Error en obtenerMargenRevistas");
            e.printStackTrace();
        }
        return margin_left;
    }

    /*
        Get file extension
     */
    public String obtenerFileExtension(String filepath) {
        // Returns the text after the last dot, so "a.tar.gz" gives "gz", while a path without a
        // dot comes back whole. A null path throws inside the try and "" is returned.
        String[] file = null;
        String extension="";
        String delimiter = "\\.";
        try {
            file = filepath.split(delimiter);
            extension = file[file.length-1];
        } catch(Exception ex) {
            Log.w(TAG, "Error en obtenerFileExtension");
            ex.printStackTrace();
        }
        return extension;
    }

    /*
        Get file dir
    */
    public String obtenerFileDir(String filepath) {
        // Rebuilds every segment but the last, with a leading and trailing "/": "a/b/c.txt" gives
        // "/a/b/". An absolute path starts with an empty segment, so "/a/b/c.txt" gives "//a/b/".
        // A name with no slash gives "/".
        String[] file = null;
        String dir = "/";
        String delimiter = "\\/";
        try{
            file = filepath.split(delimiter);
            for(int x = 0; x < file.length-1; x++)
                dir += file[x]+"/";
        }
        catch(Exception ex){
            Log.w(TAG, "Error en obtenerFileExtension");
            ex.printStackTrace();
        }
        return dir;
    }

    /*
      Get file name
    */
    public String obtenerFile(String filepath) {
        // Returns the last "/" segment. String.split drops trailing empty strings, so "a/b/" gives
        // "b" rather than "".
        String[] file = null;
        String file_name = "";
        String delimiter = "\\/";
        try {
            file = filepath.split(delimiter);
            file_name = file[file.length-1];
        } catch(Exception ex) {
            Log.d(TAG, "Error en obtenerFile");
            ex.printStackTrace();
        }
        return file_name;
    }

    /*
        Retorna el nombre de un fichero pasado por parámetro
     */
    public static String obtenerFileName(String filepath) {
        // Keeps the text before the first dot of the last segment: "dir/report.v2.pdf" gives
        // "report". A name with no dot gives "", and ".hidden" also gives "" because its first
        // piece is empty.
        String file_name = "";
        try {
            String[] filepath_split = filepath.split("/");
            String[] file = filepath_split[filepath_split.length-1].split("\\.");
            if (file.length>1)
                file_name = file[0];
            else
                file_name = "";
        } catch(Exception ex) {
            Log.d(TAG, "Error en obtenerFileName");
            ex.printStackTrace();
        }
        return file_name;
    }

    /*
        Move file method
     */
    public void moveFile(String inputPath, String inputFile, String outputPath) {
        // Paths are joined by plain concatenation, so inputPath and outputPath must end with a
        // separator. The source is deleted only after the whole copy ends; any exception before
        // then leaves it in place.
        InputStream in;
        OutputStream out;

        try {
            File dir = new File (outputPath);
            if (!dir.exists()) {
                dir.mkdirs();
            }

            in = new FileInputStream(inputPath + inputFile);
            out = new FileOutputStream(outputPath + inputFile);

            // Copies in 1 KB chunks; read returns -1 at end of file, and only the bytes actually
            // read are written.
            byte[] buffer = new byte[1024];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            in.close();

            out.flush();
            out.close();
            // The result of delete is ignored, so a source that cannot be removed stays behind
            // without any log.
            new File(inputPath + inputFile).delete();
        }
        catch (FileNotFoundException fnfe1) {
            Log.e("tag", fnfe1.getMessage());
        }
        catch(Exception e) {
            Log.e("tag", e.getMessage());
        }
    }

    /*
        Borra todos los ficheros dentro de un directorio
     */
    public void DeleteRecursive(File fileOrDirectory) {
        // Children are deleted first because File.delete fails on a non-empty directory. If
        // listFiles returns null, the loop throws, the exception is logged and the directory
        // itself is left.
        try{
            if (fileOrDirectory.exists() && fileOrDirectory.isDirectory()) {
                for (File child : fileOrDirectory.listFiles()) {
                    DeleteRecursive(child);
                }
            }
            fileOrDirectory.delete();
        } catch(Exception e) {
            Log.e("tag", e.getMessage());
        }
    }

    /*
        Delete file method
     */
    public void deleteFile(String inputPath, String inputFile) {
        // The two strings are concatenated, so inputPath must end with a separator; a missing file
        // makes delete return false, which is not checked.
        try {
            File f = new File(inputPath + inputFile);
            f.delete();
        } catch(Exception e) {
            Log.e("tag", e.getMessage());
        }
    }

    /*
        Copy file method
     */
    public void copyFile(String inputPath, String inputFile, String outputPath) {
        // Same copy as moveFile without removing the source; FileOutputStream truncates any
        // existing file at the destination.
        InputStream in;
        OutputStream out;

        try{
            //create output directory if it doesn't exist
            File dir = new File (outputPath);
            if (!dir.exists()) {
                dir.mkdirs();
            }

            in = new FileInputStream(inputPath + inputFile);
            out = new FileOutputStream(outputPath + inputFile);

            byte[] buffer = new byte[1024];
            int read;
            while ((read = in.read(buffer)) != -1){
                out.write(buffer, 0, read);
            }
            in.close();

            out.flush();
            out.close();
        } catch (FileNotFoundException fnfe1) {
            Log.e("tag", fnfe1.getMessage());
        } catch(Exception e) {
            Log.e("tag", e.getMessage());
        }
    }

    /*
        Redimensión de bitmaps en tiempo real
     */
    public Bitmap getResizedBitmap(Bitmap bm, int newHeight, int newWidth) {
        // The parameters come height first, then width. Example: a 200x100 bitmap with newWidth
        // 100 and newHeight 50 gets scale factors 0.5 and 0.5. Filtering is off, so pixels are
        // sampled without smoothing. The original bitmap is returned if scaling fails.
        try {
            int width = bm.getWidth();
            int height = bm.getHeight();
            float scaleWidth = ((float) newWidth) / width;
            float scaleHeight = ((float) newHeight) / height;
            // create a matrix for the manipulation
            Matrix matrix = new Matrix();
            // resize the bit map
            matrix.postScale(scaleWidth, scaleHeight);
            // recreate the new Bitmap
            Bitmap resizedBitmap = Bitmap.createBitmap(bm, 0, 0, width, height, matrix, false);

            return resizedBitmap;
        } catch (Exception e) {
            Log.d(TAG, "Error en getResizedBitmap");
            e.printStackTrace();
        }
        return bm;
    }

    /*
        Redimencionado en tiempo real, de bitmapdrawable
    */
    public BitmapDrawable getResizedBitmapDrawable(final BitmapDrawable bd, float newWidth, float newHeight) {
        // Unlike getResizedBitmap, the parameters come width first, and filtering is on for
        // smoother scaling. The result is wrapped with ctx resources so it takes the screen
        // density; on failure the original drawable comes back.
        try {
            Bitmap b = bd.getBitmap();
            float xScale = newWidth / b.getWidth();
            float yScale = newHeight / b.getHeight();

            Matrix scaleMatrix = new Matrix();
            scaleMatrix.postScale(xScale, yScale);

            Bitmap scaledBitmap = Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), scaleMatrix, true);
            BitmapDrawable bdf = new BitmapDrawable(ctx.getResources(), scaledBitmap);

            return bdf;
        } catch (Exception e) {
            Log.d(TAG, "Error en getResizedBitmapDrawable");
            e.printStackTrace();
        }
        return bd;
    }

    /*
        Calculo del tamaño de texto depediendo de la densidad de píxeles
     */
    public int getScaledTextSize(int value) {
        // Scales value by the screen width against a reference width of 1280 in landscape or 800
        // otherwise, and never enlarges it. Example: value 20 on a 480-pixel-wide portrait screen
        // gives 20*480/800 = 12, while a width of 1080 gives 27, which is capped to 20. The
        // multiplication runs before the integer division, so the fraction is truncated only once.
        int scrOrientation;
        int imgsize=value;

        try {
            scrOrientation=getScreenOrientation();
            if(scrOrientation==Configuration.ORIENTATION_LANDSCAPE)
                imgsize=value*ctx.getResources().getDisplayMetrics().widthPixels/1280;
            else
                imgsize=value*ctx.getResources().getDisplayMetrics().widthPixels/800;
            if(imgsize>value)
                imgsize=value;
        } catch(Exception e) {
            Log.d(TAG, "Error en getScaledTextSize");
            e.printStackTrace();
        }
        return imgsize;
    }

    /*
       Calculate width scalation in function of density
    */
    public int getScaledWidth(int value) {
        // Same formula and cap as getScaledTextSize; obtenerMargenRevistas uses it to scale its
        // 15-unit margin.
        int scrOrientation;
        int imgsize = value;
        try {
            scrOrientation = getScreenOrientation();
            if (scrOrientation == Configuration.ORIENTATION_LANDSCAPE)
                imgsize = value * ctx.getResources().getDisplayMetrics().widthPixels / 1280;
            else
                imgsize = value * ctx.getResources().getDisplayMetrics().widthPixels / 800;
            if (imgsize > value)
                imgsize = value;
        } catch (Exception e) {
            Log.d(TAG, "Error en getScaledWidth");
            e.printStackTrace();
        }
        return imgsize;
    }

    /*
        Calculate height scalation in function of density
    */
     public int getScaledHeight(int value) {
        // Uses screen height against 800 in landscape or 1280 otherwise, capped at value. Example:
        // value 100 on a portrait screen 640 pixels high gives 100*640/1280 = 50.
        int scrOrientation;
        int imgsize = value;
        try {
            scrOrientation = getScreenOrientation();
            if (scrOrientation == Configuration.ORIENTATION_LANDSCAPE)
                imgsize = value * ctx.getResources().getDisplayMetrics().heightPixels / 800;
            else
                imgsize = value * ctx.getResources().getDisplayMetrics().heightPixels / 1280;
            if (imgsize > value)
                imgsize = value;
        } catch (Exception e) {
            Log.d(TAG, "Error en getScaledHeight");
            e.printStackTrace();
        }
        return imgsize;
    }

    /*
        Method to get screen orientation
     */
    public int getScreenOrientation() {
        // Orientation comes from comparing pixel width and height, not from the configuration.
        // Equal sides give ORIENTATION_SQUARE, and a failure leaves 0, the value of
        // ORIENTATION_UNDEFINED.
        int result = 0;
        int height, width;

        try {
            // Get metrics
            DisplayMetrics metrics = ctx.getResources().getDisplayMetrics();
            height = metrics.heightPixels;
            width = metrics.widthPixels;

            // Get orientation
            if (width == height) {
                result = Configuration.ORIENTATION_SQUARE;
            } else {
                if (width < height) {
                    result = Configuration.ORIENTATION_PORTRAIT;
                } else {
                    result = Configuration.ORIENTATION_LANDSCAPE;
                }
            }
        } catch (Exception e) {
            Log.d(TAG, "Error en la obtencion de orientacion en el Catalogo de revistas");
            e.printStackTrace();
        }
        return result;
    }

    /*
        Método que devuelve la altura de la pantalla
     */
    public int getScreenHeight(){
        // Returns 0 if the metrics cannot be read, for example when ctx is null.
        int result = 0;

        try {
            result = ctx.getResources().getDisplayMetrics().heightPixels;
        } catch(Exception e) {
            Log.d(TAG, "Error obtencion de las dimensiones de la pantalla, (height)");
            e.printStackTrace();
        }
        return result;
    }

    /*
        Método que devuelve el ancho de la pantalla
     */
    public int getScreenWidth(){
        // Returns 0 if the metrics cannot be read, for example when ctx is null.
        int result = 0;

        try {
            result = ctx.getResources().getDisplayMetrics().widthPixels;
        } catch(Exception e){
            Log.d(TAG, "Error obtencion de las dimensiones de la pantalla (width)");
            e.printStackTrace();
        }
        return result;
    }

    /*
        Método que determina si el dispositivo es tablet o no
     */
    public boolean isTablet(){
        // True when the screen size class is large or extra large. The result starts as true, so
        // the method reports a tablet when the configuration cannot be read.
        int screenSize;
        boolean result = true;

        try {
            // Logs the starting value before the size class is checked, not the final answer.
            Log.i("Valor Tablet", String.valueOf(result));
            screenSize = ctx.getResources().getConfiguration().screenLayout
                    & Configuration.SCREENLAYOUT_SIZE_MASK;

            result = screenSize >= Configuration.SCREENLAYOUT_SIZE_LARGE;
        } catch(Exception e) {
            Log.d(TAG, "Error en la obtención del tamaño de la pantalla");
            e.printStackTrace();
        }
        return result;
    }

    /*
        Método que determina si el dispositivo es tablet o telefono de segun el ancho pixeles.
     */
    public int getDeviceType(){
        // Works in raw pixels, not density-independent units: 0 when both sides are at least 500,
        // 1 otherwise (a 480x800 screen gives 1), and -1 if the metrics cannot be read.
        int h, w;

        try {
            DisplayMetrics metrics = ctx.getResources().getDisplayMetrics();
            h = metrics.heightPixels;
            w = metrics.widthPixels;
            if(h >= 500 && w >= 500) {
                return 0; // tablet
            } else {
                return 1; // telefono
            }

        } catch(Exception e) {
            Log.d(TAG, "Error obtencion de las dimensiones de la pantalla");
            e.printStackTrace();
        }

        return -1;
    }

    /*
        Method for decompress .zip files
     */
    public boolean unpackZip(String inputPath, String inputFile) {
        // Entries are written to inputPath plus the entry name by concatenation, so inputPath
        // should end with a separator. Any IOException, including one from the directory check,
        // returns false, and files already written stay on disk. The archive is kept after
        // unpacking.
        InputStream is;
        ZipInputStream zis;

        try {
            String filename;
            is = new FileInputStream(inputPath + inputFile);
            zis = new ZipInputStream(new BufferedInputStream(is));
            ZipEntry ze;
            byte[] buffer = new byte[1024];
            int count;
            // Picks the folder that entries must stay in: inputPath itself when it is empty or
            // ends with a separator, otherwise the parent of inputPath, because concatenation then
            // puts entries beside it ("/data/x" plus "a.txt" gives "/data/xa.txt").
            File baseDir = (inputPath.isEmpty() || inputPath.endsWith("/") || inputPath.endsWith(File.separator))
                    ? new File(inputPath.isEmpty() ? "." : inputPath)
                    : new File(inputPath).getAbsoluteFile().getParentFile();

            while ((ze = zis.getNextEntry()) != null) {
                filename = ze.getName();

                // Checked before anything is written for the entry, so a name such as "../a.txt"
                // that leaves the base folder stops the extraction.
                if (!isInsideDir(baseDir, new File(inputPath + filename))) {
                    zis.close();
                    throw new IOException("Zip entry outside target directory: " + filename);
                }
                // A directory entry is only created; a file entry gets its parent folders first.
                if (ze.isDirectory()) {
                    new File(inputPath + filename).mkdirs();
                    continue;
                }
                // Archives that list a file without a separate directory entry for its folder
                // would otherwise fail to open the output stream.
                new File(inputPath + filename).getParentFile().mkdirs();
                FileOutputStream fout = new FileOutputStream(inputPath + filename);
                while ((count = zis.read(buffer)) != -1) {
                    fout.write(buffer, 0, count);
                }
                fout.close();
                zis.closeEntry();
            }
            zis.close();
            return true;
        } catch(IOException e) {
            e.printStackTrace();
            return false;
        }
    }
    /*
    Método desencriptado con el codec
     */
    public boolean unpackCodecZip(String inputPath, String inputFile) {
        // Unpacks with zip4j, setting the password only when the archive is encrypted. Every entry
        // name is checked before extractAll, so one entry that leaves inputPath stops the call
        // before anything is written. The archive is deleted only after extraction succeeds, and
        // any exception returns false.
        try {
            ZipFile zipFile=new ZipFile(inputPath+"/"+inputFile);
            if(zipFile.isEncrypted())
                zipFile.setPassword("ZIP_PASSWORD_PLACEHOLDER");
            File baseDir = new File(inputPath.isEmpty() ? "." : inputPath);
            for (Object header : zipFile.getFileHeaders()) {
                String entryName = ((FileHeader) header).getFileName();
                if (!isInsideDir(baseDir, new File(baseDir, entryName))) {
                    throw new IOException("Zip entry outside target directory: " + entryName);
                }
            }
            zipFile.extractAll(inputPath);
            new File(inputPath+"/"+inputFile).delete();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }
    /**
     * Canonical paths resolve ".." and symbolic links before comparing. Adding a separator to the
     * prefix keeps "/data/app2" from counting as inside "/data/app", and the base folder itself
     * counts as inside. getCanonicalPath can throw IOException, which callers treat as a failed
     * extraction.
     */
    private static boolean isInsideDir(File baseDir, File target) throws IOException {
        String base = baseDir.getCanonicalPath();
        String path = target.getCanonicalPath();
        String prefix = base.endsWith(File.separator) ? base : base + File.separator;
        return path.equals(base) || path.startsWith(prefix);
    }

    /*
        Intent para abrir aplicación dado su paquete
     */
    public static boolean openApp(Context context, String packageName) {
        // getLaunchIntentForPackage returns null when the package is not installed or has no
        // launcher activity, giving false. A failure in startActivity is caught and also gives
        // false.
        PackageManager manager = context.getPackageManager();
        try {
            Intent i = manager.getLaunchIntentForPackage(packageName);
            if (i == null) {
                return false;
            }
            i.addCategory(Intent.CATEGORY_LAUNCHER);
            context.startActivity(i);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }


    public String getPass(String internalPath) {
        BufferedReader br = null;
        String sCurrentLine = null;

        try {
            System.out.println("PATH "+internalPath);
            // The file name is fixed and appended to internalPath with a slash, so internalPath
            // should not end with one.
            br = new BufferedReader(new FileReader(internalPath+"/androidID.txt"));
            // The value returned is the file's last line.
            String line;
            while ((line = br.readLine()) != null) {
                System.out.println("lee fichero");
                sCurrentLine=line;
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                // Closing happens in finally, so the reader is released whether reading succeeded
                // or failed.
                if (br != null)br.close();
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        // This is null when the file is empty or cannot be opened.
        return sCurrentLine;
    }

    /**
     * Each element must hold the strings "Categoria" and "Subcategorias"; the subcategory value is
     * stored as raw JSON text and parsed later by formatSubcategories. A bad element stops the
     * loop and leaves later array slots null. Map entries from earlier calls are kept, and a
     * repeated category name overwrites the earlier one.
     */
    public void splitCategories(JSONArray categoryJSONArray){
        try {
            categories=new String[categoryJSONArray.length()];
                for (int y = 0; y<categoryJSONArray.length();y++){
                        JSONObject category = categoryJSONArray.getJSONObject(y);
                        categories[y]=category.getString("Categoria");
                        categories_map.put(category.getString("Categoria"),category.getString("Subcategorias"));
                }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    /***
     Método de apoyo para formateo del json
     ***/
    public String formatSubcategories(String category){
        // Parses the stored JSON for the category into the static subcategory and priority arrays,
        // adds each name and priority to subcategories_map and returns the raw JSON text, which is
        // null for an unknown category. Each element needs "Nombre" and "Prioridad".
        // subcategories_map grows across calls, and a repeated name keeps the latest priority.
        JSONArray subcategory_array;
        try {
            // An unknown category has no subcategories.
            subcategory_array = new JSONArray(categories_map.containsKey(category) ? categories_map.get(category) : "[]");
            // subcategories and priorities are static and hold only the last category formatted.
            subcategories=new String[subcategory_array.length()];
            priorities=new String[subcategory_array.length()];
            for (int x = 0; x<subcategory_array.length();x++){
                JSONObject subcategory = subcategory_array.getJSONObject(x);
                subcategories[x]=subcategory.getString("Nombre");
                priorities[x]=subcategory.getString("Prioridad");
                subcategories_map.put(subcategories[x],priorities[x]);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return categories_map.get(category);
    }
    // Método que devuelve las subcategorias obtenidas
    public String[] getSubcategories(String category){
        // Returns the shared static array itself, so a later call for another category replaces
        // what this caller sees. After a JSON error the array may be only partly filled.
        formatSubcategories(category);
        return subcategories;
    }
    // Método que devuelve la prioridad de una subcategoría
    public String getPriority(String subcategory){
        // Null until the subcategory has been parsed by formatSubcategories for its category.
        return subcategories_map.get(subcategory);
    }

    /**
     * Same test as isTablet but without the catch, so a null ctx throws instead of defaulting to
     * true.
     */
    public boolean isBig(){
        return (ctx.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }


    // Buscar los pdf descargados en la carpeta
    public static ArrayList<String> getDownloadedPDF(Context ctx){
        // Looks in the app's external downloads folder. listFiles returns null when the folder is
        // missing or unreadable, which gives an empty list. Only file names are returned, not full
        // paths, and the ".pdf" match is case-sensitive, so "A.PDF" is left out.
        String downloadFolder=ctx.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)+"/";
        File rutaRevistas=new File(downloadFolder);
        ArrayList<String> list = new ArrayList<String>();
        File file[] = rutaRevistas.listFiles();
        String extension;

        if (file != null){
            for (int i=0; i < file.length; i++){
                if (file[i].isFile()){
                    File extensionfile=file[i];
                    extension=extensionfile.getName();
                    if(extension.endsWith(".pdf")){
                        list.add(file[i].getName());
                    }
                }
            }
        }
        return list;
    }

    /*
        Return Cognito credentials provider
    */
    private CognitoCachingCredentialsProvider getCredProvider(Context context) {
        // Built once with the application context so the provider holds no reference to a
        // shorter-lived context passed in.
        if (sCredProvider == null) {
            sCredProvider = new CognitoCachingCredentialsProvider(
                    context.getApplicationContext(),
                    "COGNITO_IDENTITY_POOL_ID",
                    Regions.fromName("us-east-1")
            );
        }

        return sCredProvider;
    }
    /*
       Return S3 client
    */

    public AmazonS3Client getS3Client(Context context) {
        // The client's S3 region is set here on its own, separate from the region given to the
        // Cognito credentials provider.
        if (sS3Client == null) {
            sS3Client = new AmazonS3Client(getCredProvider(context.getApplicationContext()));
            sS3Client.setRegion(Region.getRegion(Regions.fromName("eu-west-1")));
        }
        return sS3Client;
    }

    public TransferUtility getTransferUtility(Context context) {
        // The default bucket is used by transfers that name no bucket; the same S3 client is
        // reused for it.
        if (sTransferUtility == null) {
            sTransferUtility = TransferUtility.builder()
                    .context(context.getApplicationContext())
                    .s3Client(getS3Client(context.getApplicationContext()))
                    .defaultBucket("pelriro.generico.documentos")
                    .build();
        }

        return sTransferUtility;
    }

    /*
        Get file size in readable format
     */
    public String getBytesString(long bytes) {
        // Divides by 1024 before the first check, so the smallest unit is KB, and it stops at the
        // first unit that is below 512. Example: 300 bytes gives "0.29 KB", and 1,048,576 bytes is
        // 1024 KB, which is not below 512, so it gives "1.00 MB". Values of 512 TB or more return
        // "". String.format uses the default locale, so the decimal mark may be a comma.
        String[] quantifiers = new String[]{"KB", "MB", "GB", "TB"};
        double speedNum = bytes;
        for (int i = 0; i < quantifiers.length; i++) {
            speedNum /= 1024;
            if (speedNum < 512) {
                return String.format("%.2f", speedNum) + " " + quantifiers[i];
            }
        }
        return "";
    }

    /*
        Obtain a File Object from Uri
    */
    public File copyContentUriToFile(Context c, Uri uri) throws IOException {
        // openInputStream can return null, and the streams stay open when the copy fails.
        final InputStream contentInputStream = c.getContentResolver().openInputStream(uri);
        // A random UUID name keeps separate copies from overwriting each other in the app-private
        // folder.
        final File targetFile = new File(c.getDir("SampleImagesDir", Context.MODE_PRIVATE), UUID.randomUUID().toString());
        targetFile.createNewFile();
        final FileOutputStream output = new FileOutputStream(targetFile);

        final byte[] buffer = new byte[2046];
        int byteCount;

        while ((byteCount = contentInputStream.read(buffer)) != -1) {
            output.write(buffer, 0, byteCount);
        }

        output.flush();
        output.close();
        contentInputStream.close();
        return targetFile;
    }

    /*
        Get a map with info of new transfer
     */
    public void fillMap(Map<String, Object> map, TransferObserver observer, boolean isChecked) {
        // The product is computed in double to avoid int overflow, then truncated: 512 of 2048
        // bytes gives 25. When the total is 0, 0/0 gives NaN, which casts to 0, and a positive
        // count over 0 gives Infinity, which casts to Integer.MAX_VALUE.
        int progress = (int) ((double) observer.getBytesTransferred() * 100 / observer.getBytesTotal());
        map.put("id", observer.getId());
        map.put("checked", isChecked);
        map.put("fileName", observer.getAbsoluteFilePath());
        map.put("progress", progress);
        map.put("bytes", getBytesString(observer.getBytesTransferred())
                + "/" + getBytesString(observer.getBytesTotal()));
        map.put("state", observer.getState());
        map.put("percentage", progress + "%");
    }

    /**
     * Blocking GET that joins the body lines without newlines. A status other than 200 or an I/O
     * error gives an empty string. Android throws NetworkOnMainThreadException for network calls
     * on the main thread, so this must run on a background thread.
     */
    public static String leerJSON(String urlToReadJSON) {
        StringBuilder builder = new StringBuilder();
        HttpClient client = new DefaultHttpClient();
        HttpGet httpGet = new HttpGet(urlToReadJSON);
        try{
            HttpResponse response = client.execute(httpGet);
            StatusLine statusLine = response.getStatusLine();
            int statusCode = statusLine.getStatusCode();
            if(statusCode == 200){
                HttpEntity entity = response.getEntity();
                InputStream content = entity.getContent();
                BufferedReader reader = new BufferedReader(new InputStreamReader(content));
                String line;
                while((line = reader.readLine()) != null){
                    builder.append(line);
                }
            }
        } catch(ClientProtocolException e2) {
            Log.w(TAG,"Error en ejecucion de obtenerInfoCatalogos (Conexion): "+e2.getMessage());
            e2.printStackTrace();
        } catch(IOException e1) {
            Log.w(TAG,"Error en ejecucion de obtenerInfoCatalogos (Fichero): "+e1.getMessage());
            e1.printStackTrace();
        }

        return builder.toString();
    }
}
