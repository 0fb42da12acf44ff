package com.nordanix.android;

import android.content.DialogInterface;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Downloads the resource file, the special files and the optional media files for
 * ResFileDownloadView, which holds the menu's states and flags; this class does the files, the
 * network and the saved download status (GameLet.DOWNLOAD_STATUS_FILENAME in the local save
 * directory: whether the main download was interrupted, and the optional files the player
 * declined).
 *
 * A download runs on m_downloadThread. A special or optional file goes into the menu's
 * m_tempFilename, which is renamed to its final name once complete. The resource file goes
 * under its own name, and the saved status says interrupted from its start until it is complete,
 * so that a download that fails, or that the game's end cuts off, is offered for resume at the
 * next start (or to start over, deleting the part); resuming asks the server for the rest with a
 * Range header. Every attempt ends with the menu's m_downloadDone, after m_downloadFailed and
 * m_downloadError; once the activity is gone the thread ends at its next read and leaves the
 * menu alone.
 */
public class GluDownloadResMgr
{
    public static GluDownloadResMgr instance = null;

    public boolean m_mainResFileInterrupted = false;
    public Thread m_downloadThread = null;
    public String m_specialCurrentFilename = null;

    // caches that GluUtil fills
    public int m_totalEstimatedSize = 0;
    public int m_totalOptionalCount = 0;

    /** File names of the optional files that the player declined. */
    public Vector<String> m_declinedFiles = new Vector<String>();

    private int m_optionalDownloadedSize = 0;
    private int m_optionalDownloadedCount = 0;

    public GluDownloadResMgr()
    {
        instance = this;
        // Field initializers, m_statusFile among them, run before this body, so readFile() can use
        // it despite its place below.
        readFile();
    }

    /** Taken while the activity exists, so that the download thread can save after it is gone. */
    private final File m_statusFile = GluUtil.getNativeFilePointer(GameLet.DOWNLOAD_STATUS_FILENAME);

    /**
     * Layout: the interrupted flag, the number of declined files, then each declined file name.
     * A missing or unreadable file leaves nothing interrupted and nothing declined.
     */
    private void readFile()
    {
        FileInputStream fis = null;
        try
        {
            fis = new FileInputStream(m_statusFile);
            m_mainResFileInterrupted = GluUtil.readBoolean(fis);
            // A negative count reads no names. A file cut short keeps whatever was read before the
            // failure, the flag included.
            int count = GluUtil.readInt(fis);
            for (int i = 0; i < count; i++)
            {
                m_declinedFiles.addElement(GluUtil.readString(fis));
            }
        }
        catch (Exception ex)
        {
            Debug.log("No download status file read.", ex);
        }
        finally
        {
            if (fis != null)
            {
                try { fis.close(); } catch (Exception ex) {}
            }
        }
    }

    public void saveFile()
    {
        try
        {
            // Writing with append false replaces the whole status each time.
            FileOutputStream fos = new FileOutputStream(m_statusFile, false);
            GluUtil.writeBoolean(fos, m_mainResFileInterrupted);
            GluUtil.writeInt(fos, m_declinedFiles.size());
            for (int i = 0; i < m_declinedFiles.size(); i++)
            {
                GluUtil.writeString(fos, m_declinedFiles.elementAt(i));
            }
            fos.close();
        }
        catch (Exception ex)
        {
            Debug.log("Error: Could not save the download status file.", ex);
        }
    }

    /**
     * Called by the menu when the start-up check finds no usable resource file: the counts of an
     * earlier run are dropped.
     */
    public void initialize()
    {
        m_specialCurrentFilename = null;
        m_totalEstimatedSize = 0;
        m_totalOptionalCount = 0;
        resetOptionalFileStatistics();
    }

    //
    // Downloading
    //

    /**
     * Fetches url into temp, appending to what temp holds when resume is set and the server
     * answers the Range, then renames temp to target. Progress goes to the menu's
     * m_bytesDownloaded, or to the optional statistics. Returns 0 on success, else the
     * IDS_DOWNLOAD_* string that says why it failed.
     */
    private int fetch(String url, File temp, File target, boolean resume, boolean optional)
    {
        final ResFileDownloadView view = ResFileDownloadView.instance;
        final File dir = target.getAbsoluteFile().getParentFile();
        final byte[] buffer = new byte[8192];
        // Resumes from the bytes already in temp. A temp holding 5,000 bytes asks for the rest
        // from byte 5000.
        int start = resume ? (int) temp.length() : 0;
        int failure = R.string.IDS_DOWNLOAD_FAILED_CONNECTION_FAILED;    // what a failure at the current step means
        HttpURLConnection huc = null;
        InputStream in = null;
        FileOutputStream out = null;

        try
        {
            huc = GluUtil.createURLConnection(url, start);
            int code = huc.getResponseCode();
            // Any status outside 200 to 299 is reported as a failed connection.
            if (code < 200 || code > 299)
            {
                Debug.log("Download of " + url + " refused: HTTP " + code);
                return failure;
            }
            if (start > 0 && code != HttpURLConnection.HTTP_PARTIAL)
            {
                // the server sends the whole file again
                if (!optional)
                {
                    // Progress drops by the bytes that will now arrive again.
                    view.m_bytesDownloaded -= start;
                }
                // With start at 0, the stream below overwrites temp instead of appending.
                start = 0;
            }

            // This is -1 when the server sends no length, and then the space check is skipped. On
            // a resume it is the length of the rest only.
            long length = huc.getContentLength();
            if (length > 0 && dir.getUsableSpace() < length)
            {
                return R.string.IDS_DOWNLOAD_FAILED_INSUFFICIENT_STORAGE;
            }

            in = huc.getInputStream();
            failure = R.string.IDS_DOWNLOAD_FAILED_COULD_NOT_SAVE;
            // Appends only when the server honoured the Range.
            out = new FileOutputStream(temp, start > 0);

            long received = 0;
            int n;
            while (true)
            {
                // Checked before every read, so a cancel or the activity's end stops the download
                // at the next read.
                if (view.m_downloadCancelled || GameLet.instance == null)
                {
                    return R.string.IDS_DOWNLOAD_CANCELLED_BY_USER;
                }
                // The catch below reports whichever step was set last. A failing read means the
                // connection dropped; a failing write means the file could not be saved.
                failure = R.string.IDS_DOWNLOAD_FAILED_CONNECTION_DROPPED;
                if ((n = in.read(buffer)) == -1)
                {
                    break;
                }
                failure = R.string.IDS_DOWNLOAD_FAILED_COULD_NOT_SAVE;
                out.write(buffer, 0, n);
                received += n;
                if (optional)
                {
                    m_optionalDownloadedSize += n;
                }
                else
                {
                    view.m_bytesDownloaded += n;
                }
            }

            out.close();
            // A stream that ends early without an exception still counts as dropped. With no
            // length given, any amount is accepted. The resource file is its own temp, so its part
            // stays for a resume.
            if (length >= 0 && received < length)
            {
                return R.string.IDS_DOWNLOAD_FAILED_CONNECTION_DROPPED;
            }
            if (!temp.renameTo(target))
            {
                return R.string.IDS_DOWNLOAD_FAILED_COULD_NOT_SAVE;
            }
            return 0;
        }
        catch (IOException ex)
        {
            Debug.log("Download of " + url + " failed.", ex);
            // A save failure with less than one buffer of space left is reported as full storage.
            if (failure == R.string.IDS_DOWNLOAD_FAILED_COULD_NOT_SAVE && dir.getUsableSpace() < buffer.length)
            {
                failure = R.string.IDS_DOWNLOAD_FAILED_INSUFFICIENT_STORAGE;
            }
            return failure;
        }
        catch (Exception ex)
        {
            Debug.log("Download of " + url + " failed.", ex);
            return R.string.IDS_DOWNLOAD_FAILED_UNKNOWN_REASON;
        }
        finally
        {
            // out may already be closed above; closing it again does nothing.
            try { if (out != null) out.close(); } catch (Exception ex) {}
            try { if (in != null) in.close(); } catch (Exception ex) {}
            if (huc != null)
            {
                huc.disconnect();
            }
        }
    }

    /**
     * Runs job on m_downloadThread, then hands its result (null or an error text) to the menu
     * while the activity exists.
     */
    private void startDownloadThread(final boolean optional, final DownloadJob job)
    {
        m_downloadThread = new Thread()
        {
            public void run()
            {
                final ResFileDownloadView view = ResFileDownloadView.instance;
                int error = job.run(view);
                // Cleared before the results are set, so once the menu sees m_downloadDone there
                // is no running thread.
                m_downloadThread = null;
                // With the activity gone, no notification is sent and the menu is left untouched.
                if (GameLet.instance == null)
                {
                    return;
                }

                boolean ok = (error == 0);
                // A cancelled download sends no notification but still sets the results below.
                if (!view.m_downloadCancelled)
                {
                    GluUtil.sendNotification(
                        GluUtil.getString(optional ? (ok ? R.string.IDS_NOTIFICATION_OPTIONAL_DOWNLOAD_SUCCESS_SHORT : R.string.IDS_NOTIFICATION_OPTIONAL_DOWNLOAD_FAILURE_SHORT)
                                                   : (ok ? R.string.IDS_NOTIFICATION_DOWNLOAD_SUCCESS_SHORT : R.string.IDS_NOTIFICATION_DOWNLOAD_FAILURE_SHORT)),
                        GluUtil.getString(optional ? (ok ? R.string.IDS_NOTIFICATION_OPTIONAL_DOWNLOAD_SUCCESS_TICKER : R.string.IDS_NOTIFICATION_OPTIONAL_DOWNLOAD_FAILURE_TICKER)
                                                   : (ok ? R.string.IDS_NOTIFICATION_DOWNLOAD_SUCCESS_TICKER : R.string.IDS_NOTIFICATION_DOWNLOAD_FAILURE_TICKER)),
                        GluUtil.NOTIFICATION_DOWNLOAD_DONE);
                }

                view.m_downloadError = ok ? null : GluUtil.getString(error);
                view.m_downloadFailed = !ok;
                view.m_downloadDone = true;
            }
        };
        m_downloadThread.start();
    }

    private interface DownloadJob
    {
        int run(ResFileDownloadView view);
    }

    /**
     * Downloads the resource file from the properties' GameLet.RES_FILE_URL_KEY_TO_USE into the
     * menu's m_downloadFilename, resuming an interrupted download.
     */
    public void downloadResFile()
    {
        startDownloadThread(false, new DownloadJob()
        {
            public int run(ResFileDownloadView view)
            {
                File target = new File(view.m_downloadFilename);
                // Resumes only when the saved status says interrupted and a part is on disk.
                // Otherwise any old file is deleted and the download starts from nothing.
                boolean resume = m_mainResFileInterrupted && target.exists();
                if (!resume)
                {
                    target.delete();
                }
                // Saved as interrupted before the first byte, so a process that is killed
                // mid-download leaves the part for the next start.
                m_mainResFileInterrupted = true;
                saveFile();

                int error = fetch(GameLet.instance.m_nativeProperties.get(GameLet.RES_FILE_URL_KEY_TO_USE), target, target, resume, false);

                // Success clears the flag. A failure that left no bytes clears it too, since there
                // is nothing to resume.
                m_mainResFileInterrupted = (error != 0 && target.length() > 0);
                saveFile();
                return error;
            }
        });
    }

    //
    // Special files (GenSettings.SPECIAL_RES_FILENAME_ARRAY / SPECIAL_RES_FILESIZE_ARRAY), kept
    // beside the resource file
    //

    public boolean areThereSpecialFiles()
    {
        return GenSettings.SPECIAL_RES_FILENAME_ARRAY != null && GenSettings.SPECIAL_RES_FILENAME_ARRAY.length > 0;
    }

    private int getSpecialFileCount()
    {
        return areThereSpecialFiles() ? GenSettings.SPECIAL_RES_FILENAME_ARRAY.length : 0;
    }

    public int getSpecialFileSize()
    {
        return areThereSpecialFiles() ? GluUtil.sumIntArray(GenSettings.SPECIAL_RES_FILESIZE_ARRAY) : 0;
    }

    private boolean isSpecialFileValid(int i)
    {
        File f = GluUtil.findOptionalResourceFile(GenSettings.SPECIAL_RES_FILENAME_ARRAY[i]);
        // A file is valid only if it is found with exactly its listed size. A file of any other
        // size is fetched again.
        return f != null && f.length() == GenSettings.SPECIAL_RES_FILESIZE_ARRAY[i];
    }

    /**
     * True when every special file is present with its expected size, and when there are none.
     */
    public boolean verifySpecialFileIntegrity()
    {
        for (int i = 0; i < getSpecialFileCount(); i++)
        {
            if (!isSpecialFileValid(i))
            {
                return false;
            }
        }
        return true;
    }

    /**
     * Downloads each special file that is missing or damaged from the properties'
     * GameLet.KEY_SPECIAL_FILE_URL followed by its name, into the directory of the menu's
     * m_downloadFilename.
     */
    public void downloadSpecialResFile()
    {
        startDownloadThread(false, new DownloadJob()
        {
            public int run(ResFileDownloadView view)
            {
                File dir = new File(view.m_downloadFilename).getAbsoluteFile().getParentFile();
                // Progress restarts at 0 and counts each valid file by its listed size, so the
                // total climbs toward getSpecialFileSize().
                view.m_bytesDownloaded = 0;

                for (int i = 0; i < getSpecialFileCount(); i++)
                {
                    String name = GenSettings.SPECIAL_RES_FILENAME_ARRAY[i];
                    if (!isSpecialFileValid(i))
                    {
                        m_specialCurrentFilename = name;
                        // Special files never resume; each one starts over in the temp file.
                        int error = fetch(GameLet.instance.m_nativeProperties.get(GameLet.KEY_SPECIAL_FILE_URL) + name, new File(view.m_tempFilename), new File(dir, name), false, false);
                        if (error != 0)
                        {
                            // The first failure stops the loop, and files already fetched stay.
                            return error;
                        }
                    }
                    else
                    {
                        view.m_bytesDownloaded += GenSettings.SPECIAL_RES_FILESIZE_ARRAY[i];
                    }
                }
                return 0;
            }
        });
    }

    public void deleteSpecialFiles()
    {
        for (int i = 0; i < getSpecialFileCount(); i++)
        {
            File f = GluUtil.findOptionalResourceFile(GenSettings.SPECIAL_RES_FILENAME_ARRAY[i]);
            if (f != null)
            {
                f.delete();
            }
        }
    }

    //
    // Optional files (properties Glu-Optional-Res-File-N, -URL-N and -Size-N), kept beside the
    // resource file
    //

    public int getOptionalFileCount()
    {
        return GluUtil.getOptionalFileCount();
    }

    private String getOptionalFilename(int i)
    {
        return GameLet.instance.m_nativeProperties.get(GameLet.KEY_PREFIX_OPTIONAL_RES_FILE + i);
    }

    /** Neither present nor declined: still to be downloaded. */
    private boolean isOptionalFileWanted(String name)
    {
        // Only presence is checked, never the size.
        return GluUtil.findOptionalResourceFile(name) == null && !m_declinedFiles.contains(name);
    }

    /** The optional files in storage. */
    private Vector<File> findOptionalFilesPresent()
    {
        Vector<File> present = new Vector<File>();
        for (int i = 0; i < getOptionalFileCount(); i++)
        {
            File f = GluUtil.findOptionalResourceFile(getOptionalFilename(i));
            if (f != null)
            {
                present.addElement(f);
            }
        }
        return present;
    }

    /**
     * Each optional file is either present or declined.
     */
    public boolean areDesiredOptionalFilesDownloaded()
    {
        for (int i = 0; i < getOptionalFileCount(); i++)
        {
            if (isOptionalFileWanted(getOptionalFilename(i)))
            {
                return false;
            }
        }
        return true;
    }

    /**
     * Downloads each optional file that is neither present nor declined, in turn, beside the
     * resource file, through the menu's m_tempFilename. The first failure ends the run.
     */
    public void downloadOptionalFiles()
    {
        startDownloadThread(true, new DownloadJob()
        {
            public int run(ResFileDownloadView view)
            {
                // The directory is that of the resource file as found now, not that of the menu's
                // m_downloadFilename.
                File dir = GluUtil.findResourceFile().getAbsoluteFile().getParentFile();
                Hashtable<String, String> ht = GameLet.instance.m_nativeProperties;

                for (int i = 0; i < getOptionalFileCount(); i++)
                {
                    String name = getOptionalFilename(i);
                    if (isOptionalFileWanted(name))
                    {
                        // Optional files start over too. Their bytes go to
                        // m_optionalDownloadedSize, not to the menu's progress.
                        int error = fetch(ht.get(GameLet.KEY_PREFIX_OPTIONAL_RES_URL + i), new File(view.m_tempFilename), new File(dir, name), false, true);
                        if (error != 0)
                        {
                            return error;
                        }
                        // Counted only after a complete fetch and rename.
                        m_optionalDownloadedCount++;
                    }
                }
                return 0;
            }
        });
    }

    public void resetOptionalFileStatistics()
    {
        m_optionalDownloadedSize = 0;
        m_optionalDownloadedCount = 0;
    }

    /** Bytes of optional files downloaded in this run. */
    public int getOptionalDownloadedFileSize()
    {
        return m_optionalDownloadedSize;
    }

    /** Optional files downloaded in this run. */
    public int getOptionalDownloadedFileCount()
    {
        return m_optionalDownloadedCount;
    }

    /**
     * Declines every optional file that is not present, and saves that.
     */
    public void refuseRemainingFiles()
    {
        for (int i = 0; i < getOptionalFileCount(); i++)
        {
            String name = getOptionalFilename(i);
            if (isOptionalFileWanted(name))
            {
                // Names that are already declined are not wanted, so no name is added twice.
                m_declinedFiles.addElement(name);
            }
        }
        saveFile();
    }

    public boolean areAnyFilesDeclined()
    {
        return m_declinedFiles.size() > 0;
    }

    /**
     * Deletes the optional files in storage. Returns how many could not be deleted.
     */
    public int deleteOptionalFiles()
    {
        int failed = 0;
        for (File f : findOptionalFilesPresent())
        {
            if (!f.delete())
            {
                failed++;
            }
        }
        return failed;
    }

    /** Bytes of the optional files in storage. */
    public int optionalResourceSpaceUsed()
    {
        int used = 0;
        for (File f : findOptionalFilesPresent())
        {
            used += (int) f.length();
        }
        return used;
    }

    //
    // In game (GluJNICallback.mp3Event 12 and 13)
    //

    public void promptDeleteMediaDialog()
    {
        GluUtil.openModalDialog(null,
                                GluUtil.getString(findOptionalFilesPresent().size() > 0 ? R.string.IDS_DELETE_OPTIONAL_MEDIA_PROMPT : R.string.IDS_DELETE_OPTIONAL_MEDIA_PROMPT_WITH_NOTHING),
                                GluUtil.getString(R.string.IDS_YES),
                                GluUtil.getString(R.string.IDS_NO),
                                GluUtil.getMethod("GluDownloadResMgr", "deleteMediaCallback"));
    }

    /**
     * Found by name through GluUtil.getMethod(). Yes deletes the optional files, declines them and
     * reports how that went.
     */
    public static void deleteMediaCallback(int buttonID)
    {
        // The dialog is closed whichever button was pressed.
        GameLet.instance.handlerCloseModalDialog();
        if (buttonID == DialogInterface.BUTTON_POSITIVE)
        {
            // Counted before deleting, to tell nothing to do, total failure and partial failure
            // apart.
            int present = instance.findOptionalFilesPresent().size();
            int failed = instance.deleteOptionalFiles();
            // Every file that was deleted is now absent and gets declined. A file that failed to
            // delete is still present and is not declined.
            instance.refuseRemainingFiles();

            int result = R.string.IDS_DELETE_OPTIONAL_MEDIA_CONFIRM;
            // Checked in order: no files, then all failed, then some failed. With 3 present, 3
            // failures give the utter-failure text and 1 failure gives the partial one.
            if (present == 0)
            {
                result = R.string.IDS_DELETE_OPTIONAL_MEDIA_NOTHING_TO_DO;
            }
            else if (failed == present)
            {
                result = R.string.IDS_DELETE_OPTIONAL_MEDIA_UTTER_FAILURE;
            }
            else if (failed > 0)
            {
                result = R.string.IDS_DELETE_OPTIONAL_MEDIA_PARTIAL_FAILURE;
            }
            GluUtil.openAlertFromDialogCallback(GluUtil.getString(result));
        }
    }

    public void promptEnableMediaDialog()
    {
        GluUtil.openModalDialog(null,
                                GluUtil.getString(R.string.IDS_ENABLE_OPTIONAL_MEDIA_PROMPT),
                                GluUtil.getString(R.string.IDS_YES),
                                GluUtil.getString(R.string.IDS_NO),
                                GluUtil.getMethod("GluDownloadResMgr", "enableMediaCallback"));
    }

    /**
     * Found by name through GluUtil.getMethod(). Yes clears the declines, so the menu offers the
     * optional files again at the next start.
     */
    public static void enableMediaCallback(int buttonID)
    {
        GameLet.instance.handlerCloseModalDialog();
        if (buttonID == DialogInterface.BUTTON_POSITIVE)
        {
            // With no declines, every absent optional file counts as wanted again in
            // isOptionalFileWanted().
            instance.m_declinedFiles.removeAllElements();
            instance.saveFile();
            GluUtil.openAlertFromDialogCallback(GluUtil.getString(R.string.IDS_ENABLE_OPTIONAL_MEDIA_CONFIRM));
        }
    }
}
