/*
 * Diagnostic helpers: logging overloads, directory listings, a pair of EGL attribute tables and a
 * bounds-checked lookup of a string in an array. printFilesNice walks one level of a directory and
 * sends each line through log, showing each entry's size or a directory marker. The two EGL arrays
 * are parallel, so the id at an index is labelled by the name at the same index. Several overloads
 * only fill in a default and pass on: the absolute path as label, null as location, or zero
 * indentation.
 */
package com.nordanix.android;

import android.graphics.Rect;

import java.io.File;
import java.util.Map;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLDisplay;

public class Debug
{
    public static final boolean DEBUG = false;
    public static final boolean DEBUG_LOCALES = false;
    
    public static void log(String msg)
    {
    }
    
    public static void log(String tag, String msg)
    {
    }
    
    public static void log(String msg, Exception ex)
    {
    }
    
    public static void printFilesNice(File f)
    {
        // Uses the absolute path as the heading label.
        printFilesNice(f, f.getAbsolutePath());
    }
    
    public static void printFilesNice(File f, String fName)
    {
        // A plain file or a missing path produces no output at all, not even the heading.
        if(!f.isDirectory())
            return;
        // listFiles can return null for an unreadable directory, which lists nothing.
        final File[] files = f.listFiles();
        
        Debug.log("##in " + fName + "##: ");
        // The null check sits in the loop condition, so a failed listing still prints the heading
        // and the trailing blank line.
        for (int i = 0; files != null && i < files.length; i++)
        {
            // Each entry shows its relative name and then either a directory marker or its length;
            // a 2048-byte file prints as the name, four spaces, then "2048 bytes".
            Debug.log(" " + GluUtil.getRelativeFilename(files[i].getAbsolutePath()) + "    " +  (files[i].isDirectory() ? "[[directory]]" : (files[i].length() + " bytes")));
        }
        Debug.log(" ");
    }

    public static void printPathFiles()
    {
    }
    
    public static char[] rawLine = new char[80];
    public static void printHexDump(byte[] buffer)
    {
    }
    
    // EGL attribute ids, in the same order as EGL_ATTRIBUTE_NAMES; the ones EGL10 has no name for
    // are given as numbers
    public static final int[] EGL_ATTRIBUTES = new int[] 
    {
        EGL10.EGL_BUFFER_SIZE,
        EGL10.EGL_ALPHA_SIZE,
        EGL10.EGL_BLUE_SIZE,
        EGL10.EGL_GREEN_SIZE,
        EGL10.EGL_RED_SIZE,
        EGL10.EGL_DEPTH_SIZE,
        EGL10.EGL_STENCIL_SIZE,
        EGL10.EGL_CONFIG_CAVEAT,
        EGL10.EGL_CONFIG_ID,
        EGL10.EGL_LEVEL,
        EGL10.EGL_MAX_PBUFFER_HEIGHT,
        EGL10.EGL_MAX_PBUFFER_PIXELS,
        EGL10.EGL_MAX_PBUFFER_WIDTH,
        EGL10.EGL_NATIVE_RENDERABLE,
        EGL10.EGL_NATIVE_VISUAL_ID,
        EGL10.EGL_NATIVE_VISUAL_TYPE,
        12336,
        EGL10.EGL_SAMPLES,
        EGL10.EGL_SAMPLE_BUFFERS,
        EGL10.EGL_SURFACE_TYPE,
        EGL10.EGL_TRANSPARENT_TYPE,
        EGL10.EGL_TRANSPARENT_RED_VALUE,
        EGL10.EGL_TRANSPARENT_GREEN_VALUE,
        EGL10.EGL_TRANSPARENT_BLUE_VALUE,
        12345,
        12346,
        12347,
        12348,
        EGL10.EGL_LUMINANCE_SIZE,
        EGL10.EGL_ALPHA_MASK_SIZE,
        EGL10.EGL_COLOR_BUFFER_TYPE,
        EGL10.EGL_RENDERABLE_TYPE,
        12354,
    };

    /**
     * Parallel to EGL_ATTRIBUTES: both hold 33 entries, and the name at index i labels the id at
     * index i, so an attribute added to one array must be added to the other at the same position.
     */
    public static final String[] EGL_ATTRIBUTE_NAMES = new String[] 
    {
        "EGL_BUFFER_SIZE",
        "EGL_ALPHA_SIZE",
        "EGL_BLUE_SIZE",
        "EGL_GREEN_SIZE",
        "EGL_RED_SIZE",
        "EGL_DEPTH_SIZE",
        "EGL_STENCIL_SIZE",
        "EGL_CONFIG_CAVEAT",
        "EGL_CONFIG_ID",
        "EGL_LEVEL",
        "EGL_MAX_PBUFFER_HEIGHT",
        "EGL_MAX_PBUFFER_PIXELS",
        "EGL_MAX_PBUFFER_WIDTH",
        "EGL_NATIVE_RENDERABLE",
        "EGL_NATIVE_VISUAL_ID",
        "EGL_NATIVE_VISUAL_TYPE",
        "EGL_PRESERVED_RESOURCES",
        "EGL_SAMPLES",
        "EGL_SAMPLE_BUFFERS",
        "EGL_SURFACE_TYPE",
        "EGL_TRANSPARENT_TYPE",
        "EGL_TRANSPARENT_RED_VALUE",
        "EGL_TRANSPARENT_GREEN_VALUE",
        "EGL_TRANSPARENT_BLUE_VALUE",
        "EGL_BIND_TO_TEXTURE_RGB",
        "EGL_BIND_TO_TEXTURE_RGBA",
        "EGL_MIN_SWAP_INTERVAL",
        "EGL_MAX_SWAP_INTERVAL",
        "EGL_LUMINANCE_SIZE",
        "EGL_ALPHA_MASK_SIZE",
        "EGL_COLOR_BUFFER_TYPE",
        "EGL_RENDERABLE_TYPE",
        "EGL_CONFORMANT",
    };

    public static void debugEGL(EGL10 egl)
    {
    }

    public static void printConfig(EGL10 egl, EGLDisplay display, EGLConfig config) 
    {
    }
    
    public static void printFreeMemory()
    {
        // Passes null as the location label.
        printFreeMemory(null);
    }
    
    public static void printFreeMemory(String where)
    {
    }
    
    public static void checkDataEmpty(byte[] data)
    {
    }
    
    /**
     * Checks run in order: range, then null, then type. For arr {"a", null, 5}, indexes 0, 1, 2
     * and 3 give "a", "NULL", "NOTSTRING" and "OUTOFRANGE". Only the upper bound is checked, so
     * idx must not be negative and arr must not be null.
     */
    public static String getStringSafe(Object[] arr, int idx)
    {
        if (idx >= arr.length)
            return "OUTOFRANGE";

        if (arr[idx] == null)
            return "NULL";

        if (arr[idx] instanceof String)
            return (String)arr[idx];

        return "NOTSTRING";
    }

    public static void printMapProperties(Map map)
    {
    }

    public static void printDirectoryRecursive(String path)
    {
        printDirectoryRecursive(new File(path));
    }
        
    public static void printDirectoryRecursive(File f)
    {
        // Indentation starts at zero tabs.
        printDirectoryRecursive(f, 0);
    }
    
    public static void printDirectoryRecursive(File f, int numTabs)
    {
    }
    
    public static void printRect(String msg, Rect r)
    {
    }
}
