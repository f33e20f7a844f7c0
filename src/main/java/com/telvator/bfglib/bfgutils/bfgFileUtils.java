package com.telvator.bfglib.bfgutils;

import android.util.Log;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.telvator.bfglib.bfgManager;
import com.telvator.bfglib.bfgnetworking.InputStreamVolleyRequest;
import com.telvator.bfglib.bfgnetworking.bfgVolley;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;

public class bfgFileUtils
{
    /**
     * Reads file at a given path and returns the contents as a String
     *
     * @param filePath path to a file to read
     * @return (<code>null</code> if filePath does not exist or cannot be read) contents of file at filePath
     */
    public static String readFileToString(String filePath)
    {
        String response = null;
        try
        {
            File file = new File(filePath);
            // A missing or unreadable file returns null without opening a stream. An IOException
            // while reading also returns null.
            if ((file != null) && (file.exists()) && (file.canRead()))
            {
                FileInputStream inStream = new FileInputStream(file);
                response = readStreamToString(inStream);
                inStream.close();
            }
        }
        catch(IOException ioe)
        {
            response = null;
        }
        return response;
    }

    /**
     * Reads from input stream and returns the contents as a String, closing the input stream.
     *
     * @param inStream (nonnull) stream to read from
     * @return (nonnull) contents of input stream read to end
     * @throws IOException if any i/o exception occurs. This method closes input stream.
     */
    public static String readStreamToString(InputStream inStream)
        throws IOException
    {
        // InputStreamReader uses the platform default charset here.
        BufferedReader reader = new BufferedReader(
                new InputStreamReader(inStream));
        StringBuilder sb = new StringBuilder();
        String line = null;
        try
        {
            while ((line = reader.readLine()) != null)
            {
                // Every line, including the last, gets "\n" appended. readLine strips "\n", "\r" and
                // "\r\n", so "a\r\nb" comes back as "a\nb\n". An empty stream gives "".
                sb.append(line).append("\n");
            }
        }
        finally
        {
            // Closing the reader also closes inStream, as the javadoc states, also when reading fails.
            reader.close();
        }

        return sb.toString();
    }

    /**
     * Copies an existing file to a new file.
     * @param inputFile An existing file to copy.
     * @param outputFile The destination file.
     * @return <code>True</code> if the copy was successful.
     */
    public static boolean copyFile(String inputFile, String outputFile)
    {
        boolean bCopiedFile = false;
        InputStream streamIn = null;
        OutputStream streamOut = null;
        try
        {
            File inFile = new File(inputFile);

            // A missing or unreadable source returns false and never touches the destination.
            if ((inFile != null) && (inFile.exists()) && (inFile.canRead()))
            {
                File outFile = new File(outputFile);
                // A bare file name has no parent, so getParent() is null and this throws
                // NullPointerException. The generic catch below turns that into a false return.
                File outDir = new File(outFile.getParent());
                if ((outDir != null) && (!outDir.exists()))
                {
                    // The result of mkdirs is not checked. If the directory is still missing,
                    // FileOutputStream throws FileNotFoundException and the copy returns false.
                    outDir.mkdirs();
                }

                streamIn = new FileInputStream(inFile);
                streamOut = new FileOutputStream(outFile);

                byte[] transfer = new byte[4096];
                int bytesReadCnt = 0;
                // read returns the number of bytes filled, so only that count is written and a
                // short final chunk is not padded out to 4096 bytes.
                while ((bytesReadCnt = streamIn.read(transfer)) != -1)
                {
                    streamOut.write(transfer, 0, bytesReadCnt);
                }

                streamIn.close();
                streamOut.flush();
                streamOut.close();
                // Set only after both streams are closed, so any exception on the way leaves the
                // result false.
                bCopiedFile = true;
            }
        }
        catch (FileNotFoundException fnfe1)
        {
            bfgLog.e("RaveSocial", "File not found", fnfe1);
        }
        catch (Exception ex)
        {
            Log.e("RaveSocial", "Unexpected error while copying file", ex);
        }
        finally
        {
            // Closes what a failed copy left open; closing a closed stream does nothing.
            try
            {
                if (streamIn != null) streamIn.close();
                if (streamOut != null) streamOut.close();
            }
            catch (IOException ignored)
            {
            }
        }

        return bCopiedFile;
    }

    /**
     * Downloads a small file to the local filesystem.
     * The whole file is held in memory before it is written.
     * @param inputFileUrl The url of the file to be downloaded.
     * @param outputFilePath The destination path where the file should be created.
     * @param completionListener A listener to indicate when the download has completed.
     */
    public static void downloadSmallFile(final String inputFileUrl, final String outputFilePath, final DownloadFileCompletion completionListener)
    {
        // The request is built and queued from a background task. This method returns before the
        // download finishes.
        bfgUtils.runTaskOnBackgroundThread(new Runnable() {
            @Override
            public void run() {final bfgVolley volley = bfgVolley.getInstance(bfgManager.getBaseContext());
                InputStreamVolleyRequest request = new InputStreamVolleyRequest(Request.Method.GET, inputFileUrl,
                        new Response.Listener<byte[]>() {
                            @Override
                            public void onResponse(byte[] response) {
                                // A null body produces no onComplete call at all.
                                if (response != null) {
                                    try {
                                        // Replace any existing file with the downloaded bytes.
                                        File file = new File(outputFilePath);
                                        if (file.exists()) {
                                            // FileOutputStream truncates an existing file anyway,
                                            // so this delete's result does not affect what is
                                            // written.
                                            file.delete();
                                        }
                                        BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(file));
                                        try {
                                            bos.write(response, 0, response.length);
                                            bos.flush();
                                        } finally {
                                            bos.close();
                                        }
                                        // A null exception tells the listener the file was
                                        // written.
                                        completionListener.onComplete(inputFileUrl, outputFilePath, null);
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                        // If the write fails partway, the listener gets the
                                        // IOException and a partial file may remain at
                                        // outputFilePath.
                                        completionListener.onComplete(inputFileUrl, outputFilePath, e);
                                    }
                                }
                            }
                        },
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                // Network or HTTP failures arrive as a VolleyError, passed through
                                // as the exception.
                                completionListener.onComplete(inputFileUrl, outputFilePath, error);
                            }
                        }, null, true);
                volley.addToRequestQueue(request);
            }
        });
    }

    /**
     * Provides completion information for the file download.
     */
    public interface DownloadFileCompletion
    {
        /**
         * Called when the download has completed.
         * @param inputFileUrl The url of the original file.
         * @param outputFilePath The destination filepath of the file.
         * @param exception If the download failed this value will be non-null.
         */
        public void onComplete(String inputFileUrl, String outputFilePath, Exception exception);
    }
}
