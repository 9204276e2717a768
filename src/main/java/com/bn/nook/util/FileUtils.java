package com.bn.nook.util;

import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.LineNumberReader;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

/**
 * A utility class providing some file related functionality.
 */
public class FileUtils
{
    private FileUtils() {
    }

    /**
     * Users must provide a valid file path.
     *
     * Return the file extension if it exists, otherwise return null.
     */
    public static String getFileExtension(String filePath)
    {
        if (filePath == null) {
            throw new IllegalArgumentException("File path is null");
        }

        String fileExt = null;
        int posOfDot = filePath.lastIndexOf(".");
        // A dot at position 0 (hidden files like ".profile") or as the last character gives no
        // extension.
        if (posOfDot > 0 && (posOfDot+1) < filePath.length()) {
            fileExt = filePath.substring(posOfDot+1);
        }
        return fileExt;
    }

    /**
     * Users must provide a valid file path. This works with both files or directories.
     *
     * Return the file name (assume there is no double '/' at the end), otherwise return null if there is no file name.
     */
    public static String getFileName(String filePath)
    {
        if (filePath == null) {
            throw new IllegalArgumentException("File path is null");
        }

        String fileName = null;
        int lastSlashPos = filePath.lastIndexOf("/");
        if (lastSlashPos < 0) {
            fileName = filePath;
        } else {
            int pathLen = filePath.length();
            // A single character containing a slash can only be "/", which has no name.
            if (pathLen == 1) { // root path
                fileName = null;
            } else {
                if (lastSlashPos < pathLen-1) { // not the last char
                    fileName = filePath.substring(lastSlashPos+1);
                } else { // the last char, just ignore(assume there is no double '/')
                    // With one trailing slash, search from the character before it, so "a/b/"
                    // yields "b" and "b/" yields "b".
                    lastSlashPos = filePath.lastIndexOf("/", pathLen-2);
                    if (lastSlashPos >= 0) {
                        fileName = filePath.substring(lastSlashPos+1, pathLen-1);
                    } else {
                        fileName = filePath.substring(0, pathLen-1);
                    }
                }
            }
        }
        return fileName;
    }

    public static boolean doesFileExist(String filePath)
    {
        return (!TextUtils.isEmpty(filePath) && new File(filePath).exists());
    }

    /**
     * Deletes a file or all files underneath a directory.
     *
     * @param filePath the path of the file or directory. In case of empty path or file doesn't exist, assume already deleted.
     * @return whether deletion was successful
     */
    public static boolean deleteFile(String filePath)
    {
        if (TextUtils.isEmpty(filePath)) {
            return true;
        }
        File f = new File(filePath);
        if (!f.exists()) {
            return true;
        }
        return deleteFile(f);
    }

    private static boolean deleteFile(File f)
    {
        if (f.isDirectory()) {
            // Recursion clears children first since a directory must be empty to delete; child
            // failures are ignored and show up only as the final delete returning false.
            for (File child : f.listFiles()) {
                deleteFile(child);
            }
        }
        return f.delete();
    }

    // -------------------------------------- read/write lines from/to a file ---------------------------------------

    public static void writeLines(String filePath, boolean append, String... lines) throws IOException
    {
        PrintWriter writer = null;
        try {
            writer = new PrintWriter(new FileWriter(filePath, append));
            for (String line : lines) {
                // Null entries are skipped rather than written as the text "null".
                if (line != null) {
                    writer.println(line);
                }
            }
        } finally {
            if (writer != null) {
                writer.close();
            }
        }
    }

    public static List<String> readLines(String filePath) throws IOException
    {
        LineNumberReader reader= null;
        try {
            reader= new LineNumberReader(new FileReader (filePath));
            List<String> filePathList = new ArrayList<String>();
            String line = null;
            while ((line = reader.readLine()) != null) {
                filePathList.add(line);
            }
            return filePathList;
        } finally {
            if (reader != null) {
                reader.close();
            }
        }
    }
    
    public static String readLine(String filePath) throws IOException
    {
        LineNumberReader reader= null;
        try {
            reader= new LineNumberReader(new FileReader (filePath));
            // Returns only the first line, or null for an empty file.
            return reader.readLine();
        } finally {
            if (reader != null) {
                reader.close();
            }
        }
    }
    
    public static void writeToEbibList(String outFilePath, boolean append, List<String> list) throws IOException
    {
        PrintWriter writer = null;
        try {
            File fileToCheck = new File(outFilePath);
        	if (fileToCheck.exists()) { 
        		// Deleting first means append has nothing to append to, so the file always starts
        		// empty.
        		deleteFile(outFilePath);
        	}
            writer = new PrintWriter(new FileWriter(outFilePath, append));
            try
            {
            	// make the file readable and writable by everyone
            	Runtime.getRuntime().exec(new String[] {"chmod", "666", outFilePath});
            }
            catch(Exception e)
            {
            	Log.e("FILEUTILS", "error executing");
            }
            for (String newLine : list) {
                writer.println(newLine);
            }
        } finally {
            if (writer != null) {
                writer.close();
            }
        }
    }
}
