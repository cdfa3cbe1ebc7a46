package org.libsdl.app;

import android.app.Activity;
import android.content.res.AssetManager;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

/** Responsible for installing needed data from apk.
  * Must be run on a background thread. */
public class AssetSyncer implements Runnable {

    /**
     * Callbacks are always posted to the UI thread via the target's activity; none of them run on
     * the sync thread.
     */
    public interface AssetSyncTarget {
        public void assetSyncTargetShowInstallDialog();
        public void assetSyncTargetDismissInstallDialog();
        public void assetSyncTargetOnFailure();
        public void assetSyncTargetOnSuccess();
        public Activity assetSyncTargetGetActivity();
    }

    private AssetSyncTarget _target;

    public AssetSyncer(AssetSyncTarget target) {
        _target = target;
    }

    // If its a file, add it to the list. If a directory, recurse.
    protected static void _walk(File root, List<File> out) {
        // listFiles returns null for an unreadable or missing directory, which would throw here
        // and fail the whole sync.
        File[] list = root.listFiles();
        for (File f : list) {
            if (f.isDirectory()) { _walk(f, out); }
            else { out.add(f);
            }
        }
    }

    protected static byte[] _inputStreamToBytes(InputStream fIn)
            throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // Reads in 16 KB chunks until end of stream; the whole file ends up in memory, so this
        // suits small files such as payload_info.
        byte[] buffer = new byte[0x4000];
        int nRead;
        while ((nRead = fIn.read(buffer, 0, buffer.length)) != -1)
            baos.write(buffer, 0, nRead);
        baos.flush();
        fIn.close();
        return baos.toByteArray();
    }

    private static final String TAG = "BS";

    /** Return true on success */
    private boolean _syncDataFromAPK() {
        boolean result = true;
        // With assertions off this is not checked, and a null target fails further on
        // instead.
        assert (_target != null);
        boolean showedDialog = false;

        // Sync data from the assets bundled in our apk.
        // If our installed copy of the payload info differs from the
        // apk's, pop up an 'installing resources' dialog and rewrite
        // the changed files.
        try {
            AssetManager am = _target.assetSyncTargetGetActivity().getAssets();

            // If the apk has no payload_info file, there is nothing to install.
            boolean haveAssets = false;
            // Only the existence of the bundled listing is probed; the stream is closed at once.
            try {
                InputStream fIn = am.open("bombsquad_files/payload_info");
                fIn.close();
                haveAssets = true;
            } catch (Exception e) {
                // No bundled assets at all.
            }

            if (haveAssets) {

                // First off, check to see if we've got that folder already
                File fi = _target.assetSyncTargetGetActivity().getApplicationContext().getFilesDir();
                File bsFilesDir = new File(fi, "bombsquad_files");
                bsFilesDir.mkdirs();
                boolean goodToGo = false;

                // Any failure here, such as no installed copy, counts as a mismatch and forces a
                // sync.
                try {
                    InputStream is = new FileInputStream(new File(bsFilesDir, "payload_info"));
                    byte[] test1 = _inputStreamToBytes(is);
                    InputStream fIn = am.open("bombsquad_files/payload_info");
                    byte[] test2 = _inputStreamToBytes(fIn);

                    // Both copies should be there and match.
                    goodToGo = Arrays.equals(test1, test2);
                } catch (Exception e) {
                    // Nope; guess we'll have to go through the whole deal.
                }

                if (!goodToGo) {

                    // Lets do it.

                    _target.assetSyncTargetGetActivity().runOnUiThread(new Runnable() {
                        public void run() { _target.assetSyncTargetShowInstallDialog(); }
                    });
                    showedDialog = true;

                    // Now parse our file listing to determine which files can be found
                    // and which are missing.
                    Map<String, String> fMap = new HashMap<String, String>();

                    boolean isFullInstall;
                    int count;
                    // The listing is whitespace separated: file count, full-install flag (nonzero
                    // means full), then count pairs of name and hash. Names therefore cannot
                    // contain spaces.
                    Scanner sc = new Scanner(am.open("bombsquad_files/payload_info"));
                    count = sc.nextInt();
                    isFullInstall = (sc.nextInt() != 0);
                    for (int i = 0; i < count; ++i) {
                        String fName = sc.next();
                        String fHash = sc.next();
                        fMap.put(fName, fHash);
                    }
                    sc.close();

                    // Ok, also let's check out our old installed info (to skip copying files that have
                    // not changed).
                    Map<String, String> fMapExisting;
                    // A malformed or absent installed listing yields an empty map, so every file
                    // gets copied.
                    try {
                        Scanner sc2 = new Scanner(new FileInputStream(new File(bsFilesDir, "payload_info")));
                        fMapExisting = new HashMap<String, String>();
                        int count2;
                        count2 = sc2.nextInt();
                        sc2.nextInt(); // Just to throw away.
                        for (int i = 0; i < count2; ++i) {
                            String fName = sc2.next();
                            String fHash = sc2.next();
                            fMapExisting.put(fName, fHash);
                        }
                        sc2.close();
                    } catch (Exception e) {
                        // No installed version; that's ok.
                        fMapExisting = new HashMap<String, String>();
                    }

                    // clear out our old summary file (incomplete installs
                    // should never look like working ones)
                    new File(bsFilesDir, "payload_info").delete();

                    // Alrighty; we've got a list now. lets copy over any missing entries.
                    for (Map.Entry<String, String> entry : fMap.entrySet()) {
                        String fName = entry.getKey();
                        String fHash = entry.getValue();
                        String fHashExisting = fMapExisting.get(fName);
                        // Files whose hash matches the installed listing are skipped; new or
                        // changed ones are rewritten.
                        if (fHashExisting != null && fHashExisting.equals(fHash)) {
                            continue;
                        }

                        InputStream in = am.open("bombsquad_files/" + fName);
                        File outF = new File(bsFilesDir.getPath() + "/" + fName);
                        outF.getParentFile().mkdirs();

                        FileOutputStream out = new FileOutputStream(outF);
                        if (!isFullInstall) { Log.v(TAG,"PARTIAL-INSTALLING " + outF.getName()); }

                        byte[] buffer = new byte[8192];
                        int len;

                        try {
                            while ((len = in.read(buffer)) != -1) {
                                out.write(buffer, 0, len);
                            }
                        } finally {
                            in.close();
                            out.close();
                        }
                    }

                    // In case we deleted files from this version, lets delete them.
                    if (isFullInstall) {
                        LinkedList<File> allFiles = new LinkedList<File>();

                        _walk(bsFilesDir, allFiles);
                        // The +1 drops the path separator, so names compare in the same relative
                        // form as the listing keys, e.g. "sub/a.txt".
                        int baseLen = bsFilesDir.getAbsolutePath().length() + 1;

                        for (File f : allFiles) {
                            String name = f.getAbsolutePath().substring(baseLen);
                            // The installed payload_info is not a listing entry here, but it was
                            // deleted earlier, so it is not on disk at this point.
                            if (fMap.get(name) == null) {
                                f.delete();
                            }
                        }
                    }
                    // Write the summary file last, as a flag that
                    // the install is complete.
                    byte[] buffer2 = _inputStreamToBytes(am.open("bombsquad_files/payload_info"));
                    FileOutputStream out = new FileOutputStream(new File(bsFilesDir,"payload_info"));
                    try {
                        out.write(buffer2);
                    } finally {
                        out.close();
                    }

                }
            }
        } catch (Exception e) {
            // Any I/O error, including a full disk, ends the sync as a failure; files already
            // copied stay on disk.
            LogThread.log("Problem syncing data from apk", e);
            result = false;
        }

        // The dialog is dismissed on success and failure alike, but only if it was shown.
        if (showedDialog) {
            Activity activity = _target.assetSyncTargetGetActivity();
            if (activity != null) {
                activity.runOnUiThread(new Runnable() {
                    public void run() { _target.assetSyncTargetDismissInstallDialog(); }
                });
            }
        }

        return result;
    }

    @Override
    public void run() {
        // Exactly one of the failure or success callbacks is posted, and only if an activity is
        // still available.
        boolean result = _syncDataFromAPK();
        if (!result) {
            Activity activity = _target.assetSyncTargetGetActivity();
            if (activity != null) {
                activity.runOnUiThread(new Runnable() {
                    public void run() { _target.assetSyncTargetOnFailure(); }
                });
            }
        } else {
            Activity activity = _target.assetSyncTargetGetActivity();
            if (activity != null) {
                activity.runOnUiThread(new Runnable() {
                    public void run() { _target.assetSyncTargetOnSuccess(); }
                });
            }
        }
    }
}
