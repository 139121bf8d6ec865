/*
 * Keeps the audio cache map for the current cache file in memory and drives separate downloader,
 * loader, saver and updater services by starting them with intents. It then reacts to the local
 * broadcasts those services send back. Four receiver classes, registered in onCreate and
 * unregistered in onDestroy, update item status in cacheMap, keep the activeDownloads counter and
 * the pendingDownloads set, and relay AudioCache events to the rest of the app. A foreground
 * notification stays up while downloads are counted; when the counter returns to zero,
 * saveIfModified writes any unsaved changes. A static registry of maps keyed by file name,
 * together with currentFileName, savingFileName, loadingFileName and pendingFileName, decides
 * which map and which save or load each reply belongs to.
 */
package com.garsavik.lagupopuler;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Also the AudioCacheApi handed out through onBind. Its methods act on whatever map cacheMap holds
 * at the moment of the call, so their results change whenever setCurrentFile or a finished load or
 * merge swaps the map.
 */
public class AudioCacheService extends Service implements AudioCacheApi {
    /**
     * Process-local broadcast channel, set in onCreate. Every outgoing AudioCache event and every
     * incoming service reply passes through it, so it must exist before any receiver or broadcast
     * helper runs.
     */
    LocalBroadcastManager broadcastManager;

    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Number of downloads this service is still waiting on. download increments it before its
     * checks, and each terminal event for a counted key decrements it, clamped at zero; reaching
     * zero triggers saveIfModified and stopForeground. Example: starting two downloads gives 2,
     * the first DOWNLOADED leaves 1 and the notification stays, and the second brings it to 0 and
     * removes it.
     */
    private int activeDownloads;

    /**
     * Name of the cache file whose map is in cacheMap; it is empty until switchCache sets it.
     * Downloads and cancels carry it so replies can be matched to a map, and SAVE_CACHE and
     * LOAD_CACHE fall back to it when no name is given.
     */
    private String currentFileName = "";

    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;

    /**
     * File whose save is in flight. startSaver sets it and drops a repeated save of the same name,
     * and saver replies naming any other file are ignored. It is cleared on each saver outcome and
     * in onCreate and onDestroy.
     */
    private String savingFileName;
    /**
     * Same role for the loader. loadCache refuses to start a second load of this name, and loader
     * CANCELLED, and non-merge FILE_NOT_FOUND and ERROR replies, only count when they match it.
     */
    private String loadingFileName;
    /**
     * File to load once the running save reports back; the saver receiver starts that load on any
     * outcome. loadCache and a matching LOADED reply also clear it.
     */
    private String pendingFileName = "";

    /**
     * Start time of the last save that ended with SAVED; hasChangesSinceSave compares
     * lastChangeTime against it.
     */
    private long lastSaveTime;
    /**
     * Taken when a save starts and copied into lastSaveTime only if that save reports SAVED.
     */
    private long saveStartTime;

    /**
     * Keys this instance started downloading or saw reported as DOWNLOADING. The set is null
     * rather than empty, so every removal resets it to null when the last key goes, and isPending
     * checks for null first. Membership in it, or a reply tagged with the current file, is what
     * lets a terminal event decrement activeDownloads.
     */
    private Set<String> pendingDownloads;

    //region Static (AudioCacheMap registry) -----------------------------------------------------------------

    private static Map<String, AudioCacheMap> cacheRegistry;

    /**
     * Stores a map under a file name in the process-wide registry, creating the registry on first
     * use; a null or empty key does nothing. The registry is static, so entries outlive this
     * service instance and are shared across the process.
     */
    public static void registerMap(String key, AudioCacheMap map) {
        if (key != null && key.length() > 0) {
            if (cacheRegistry == null) {
                cacheRegistry = new ConcurrentHashMap<>();
            }
            if (cacheRegistry != null) {
                // ConcurrentHashMap does not accept null values, so passing a null map has to
                // become a removal.
                if (map != null) {
                    cacheRegistry.put(key, map);
                } else {
                    // a null map removes the entry from the registry
                    cacheRegistry.remove(key);
                }
            }
        }
    }
    /**
     * Returns null for a null or empty key, before anything was registered, or when nothing is
     * stored under the key; switchCache treats null as the sign that a load is needed.
     */
    public static AudioCacheMap getMap(String key) {
        if (key != null && key.length() > 0 && cacheRegistry != null) {
            return cacheRegistry.get(key);
        } else {
            return null;
        }
    }

    //endregion


    public class FileDownloaderReceiver extends BroadcastReceiver {

        /**
         * Handles the downloader's five broadcasts, each about one key. A reply is acted on when
         * it names the current cache file or when the current map already holds the key, because
         * setCurrentFile can swap cacheMap while a download runs. Each terminal outcome
         * (DOWNLOADED, CANCELLED or ERROR) for a counted key drops it from pendingDownloads and
         * decrements activeDownloads, and the last one saves and leaves the foreground.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // the cache file the download was started for
            String fileName = intent.getStringExtra("com.garsavik.lagupopuler.extra.AUDIO_CACHE_FILENAME");
            // Compared with currentFileName at delivery time, not at start, so after a switch a
            // reply for the old file is false here; a reply without the extra is never current.
            boolean isCurrentFile = fileName != null && fileName.equals(currentFileName);

            if ("com.garsavik.lagupopuler.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.garsavik.lagupopuler.extra.FROM_URI");       // key
                if (fromUri != null && fromUri.length() > 0) {
                    // The item is marked and its key recorded as pending, so the later terminal
                    // event still decrements the counter even if currentFileName has moved on. The
                    // event is relayed as an AudioCache DOWNLOADING broadcast with the same URI
                    // and path.
                    if (isCurrentFile || cacheMap.contains(fromUri)) {
                        String toPath = intent.getStringExtra("com.garsavik.lagupopuler.extra.TO_PATH");
                        cacheMap.setStatus(fromUri, CacheItem.Status.DOWNLOADING);
                        addPending(fromUri);
                        Intent reply = new Intent();
                        reply.setAction("com.garsavik.lagupopuler.AudioCache.broadcast.DOWNLOADING");
                        reply.addCategory(Intent.CATEGORY_DEFAULT);
                        reply.putExtra("com.garsavik.lagupopuler.extra.FROM_URI", fromUri);
                        reply.putExtra("com.garsavik.lagupopuler.extra.TO_PATH", toPath);
                        broadcastManager.sendBroadcast(reply);
                    }
                }
            }
            if ("com.garsavik.lagupopuler.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.garsavik.lagupopuler.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrentFile || cacheMap.contains(fromUri)) {   // current cacheMap may have changed
                        String toPath = intent.getStringExtra("com.garsavik.lagupopuler.extra.TO_PATH");
                        cacheMap.setDownloaded(fromUri, true);
                        cacheMap.setStatus(fromUri, CacheItem.Status.DOWNLOADED);

                        // download copies its autoplay flag and launch PendingIntent into the
                        // request, and they come back with this reply. The intent is fired only
                        // after the map shows the item as downloaded, and an already cancelled
                        // PendingIntent is skipped without error.
                        if (intent.getBooleanExtra("com.garsavik.lagupopuler.extra.AUTOPLAY", false)) {
                            PendingIntent pi = intent.getParcelableExtra("com.garsavik.lagupopuler.extra.AUTOPLAY_INTENT");
                            if (pi != null) {
                                try {
                                    pi.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // ignore
                                }
                            }
                        }

                        // Must be computed before the key is removed from pendingDownloads below;
                        // afterwards isPending would be false and a download outside the current
                        // file would never be subtracted from the counter.
                        boolean decrement = isCurrentFile || isPending(fromUri);

                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        }

                        broadcastDownloaded(fromUri, toPath);

                        if (decrement) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfModified();
                                stopForeground(true);
                            }
                        }
                    }

                    // Runs even when the block above also ran. Any DOWNLOADED reply tagged with
                    // another cache file goes to the updater service with all original extras plus
                    // that file name, key and path, and the updater's outcome comes back through
                    // AudioCacheUpdaterReceiver. A reply with no file name or no path is not
                    // forwarded.
                    if (!isCurrentFile) {
                        // item was downloaded for a different cache file: let the updater record it there
                        String toPath = intent.getStringExtra("com.garsavik.lagupopuler.extra.TO_PATH");
                        if (fileName != null && fileName.length() > 0 && toPath != null && toPath.length() > 0) {
                            Intent updaterIntent = new Intent("com.garsavik.lagupopuler.AudioCacheUpdater.action.SET_DOWNLOADED",
                                    null, getApplicationContext(), AudioCacheUpdater.class);
                            updaterIntent.putExtras(intent.getExtras());
                            updaterIntent.putExtra("com.garsavik.lagupopuler.extra.AUDIO_CACHE_FILENAME", fileName);
                            updaterIntent.putExtra("com.garsavik.lagupopuler.extra.KEY", fromUri);
                            updaterIntent.putExtra("com.garsavik.lagupopuler.extra.PATH", toPath);
                            // On Android 8.0 and above, startForegroundService obliges the started
                            // service to call startForeground promptly.
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            }
            if ("com.garsavik.lagupopuler.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.garsavik.lagupopuler.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrentFile || cacheMap.contains(fromUri)) {   // current cacheMap may have changed
                        // Missing extras default to 0. The byte counts become the bar's maximum
                        // and current value, cast to int; for example, 1,000,000 of 4,000,000
                        // bytes shows the bar a quarter full.
                        long progress = intent.getLongExtra("com.garsavik.lagupopuler.extra.PROGRESS_BYTES", 0);
                        long total = intent.getLongExtra("com.garsavik.lagupopuler.extra.TOTAL_BYTES", 0);
                        String toPath = intent.getStringExtra("com.garsavik.lagupopuler.extra.TO_PATH");
                        // The title is the last path segment, so "/a/b/song.mp3" becomes
                        // "song.mp3". A backslash is tried only when the path has no '/', a path
                        // with neither separator is shown whole, and a null path leaves the text
                        // empty.
                        String title = "";
                        if (toPath != null) {
                            title = toPath;
                            int p = toPath.lastIndexOf('/');
                            if (p < 0) p = title.lastIndexOf('\\');
                            if (p >= 0) {
                                title = title.substring(p + 1);
                            }
                        }
                        Notification notification = getNotificationBuilder()
                            .setContentText(title)
                            .setProgress((int)total, (int)progress, false)
                            .build();
                        // Uses the same id as startForeground in download, so this replaces the
                        // foreground notification in place instead of adding a second one.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }
            // Unlike DOWNLOADED, pendingDownloads is pruned only when the event is counted, and no
            // AudioCache broadcast is sent for a cancelled download.
            if ("com.garsavik.lagupopuler.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.garsavik.lagupopuler.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrentFile || cacheMap.contains(fromUri)) {   // current cacheMap may have changed
                        cacheMap.setStatus(fromUri, CacheItem.Status.CANCELLED);

                        boolean decrement = isCurrentFile || isPending(fromUri);

                        if (decrement) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty()) pendingDownloads = null;
                            }

                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfModified();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
            // A non-empty message from the downloader is passed on with the key. Otherwise the
            // generic form goes out with an empty FILE extra, which names no item.
            if ("com.garsavik.lagupopuler.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.garsavik.lagupopuler.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrentFile || cacheMap.contains(fromUri)) {   // current cacheMap may have changed
                        cacheMap.setStatus(fromUri, CacheItem.Status.ERROR);
                        String errorMessage = intent.getStringExtra("com.garsavik.lagupopuler.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0) {
                            broadcastErrorMessage(fromUri, errorMessage);
                        } else {
                            broadcastError();
                        }

                        boolean decrement = isCurrentFile || isPending(fromUri);

                        if (decrement) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty()) pendingDownloads = null;
                            }

                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfModified();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Receives the saver's outcome. Replies count only for savingFileName, so a late reply from an
     * earlier save of another file cannot clear the marker of the current one. Every outcome frees
     * the save slot and then starts any load that was waiting behind the save.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.garsavik.lagupopuler.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra("com.garsavik.lagupopuler.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    // Only a successful save advances lastSaveTime, to when that save started, so
                    // changes made while it ran still count. After a cancel or an error,
                    // hasChangesSinceSave stays true, so the next saveIfModified tries again.
                    lastSaveTime = saveStartTime;
                    Intent reply = new Intent();
                    reply.setAction("com.garsavik.lagupopuler.AudioCache.broadcast.SAVED");
                    reply.addCategory(Intent.CATEGORY_DEFAULT);
                    reply.putExtra("com.garsavik.lagupopuler.extra.FILENAME", fileName);
                    broadcastManager.sendBroadcast(reply);
                    savingFileName = "";
                    // The deferred load starts only after the save has reported back. loadCache
                    // already clears pendingFileName when it starts that load, and the assignment
                    // after it repeats the clear.
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        loadCache(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
            // Unlike SAVED, this leaves lastSaveTime alone, so the changes still count as unsaved;
            // the cancel is relayed as an AudioCache CANCELLED broadcast for the file.
            if ("com.garsavik.lagupopuler.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.garsavik.lagupopuler.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastCancelled(fileName);
                    savingFileName = "";
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        loadCache(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
            // Relayed as the generic AudioCache ERROR with an empty FILE extra; lastSaveTime is
            // left alone, as after a cancel.
            if ("com.garsavik.lagupopuler.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.garsavik.lagupopuler.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastError();
                    savingFileName = "";
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        loadCache(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Receives loader outcomes for two kinds of request: ordinary loads started by loadCache, and
     * merge requests from mergeCache that carry MERGE_AND_DELETE. The flag comes back in the reply
     * and picks the branch, so merge replies never touch loadingFileName.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.garsavik.lagupopuler.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.garsavik.lagupopuler.extra.FILENAME");
                if (fileName != null && fileName.length() > 0) {
                    // Merge path: the map of another file becomes the current map after mergeFrom
                    // is called with the previous current map, and it is registered under the
                    // current file name. The other file is then deleted from storage and flagged
                    // so mergeCache never requests it again.
                    if (intent.getBooleanExtra("com.garsavik.lagupopuler.extra.MERGE_AND_DELETE", false)) {
                        boolean isSuccessfullyMerged = false;
                        // Merging the current file into itself is excluded. If no map is
                        // registered under the name, the reply is dropped without a broadcast and
                        // the file is not flagged.
                        if (fileName != null && fileName.length() > 0 && !fileName.equals(currentFileName)) {
                            AudioCacheMap map = getMap(fileName);
                            if (map != null) {
                                if (map != null) {
                                    // The listeners are attached so status changes and delete
                                    // results of the adopted map reach this service, just as for
                                    // maps it creates.
                                    map.deleteListener = deleteListener;
                                    map.statusListener = cacheStatusListener;
                                    if (map != cacheMap && cacheMap != null)
                                        map.mergeFrom(cacheMap);
                                    cacheMap = map;
                                    // The adopted map now stands for the current file, so it is
                                    // registered under that name; the entry under the merged
                                    // file's own name is removed below.
                                    registerMap(currentFileName, cacheMap);
                                }

                                // delete the merged file from storage
                                File file = getFileStreamPath(fileName);
                                String path = file.getAbsolutePath();
                                if (file.exists()) {
                                    // The delete result is not used; the file is flagged as not
                                    // found whether or not the delete succeeds.
                                    FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
                                        @Override
                                        public void onResult(boolean success) {
                                            // errors are ignored
                                        }
                                    });
                                    task.execute(path);
                                }

                                // mark the merged file as "not found" so it is not merged again
                                markNotFound(AudioCacheService.this, fileName);

                                if (fileName != null && fileName.length() > 0 && cacheRegistry != null) {
                                    // remove merged maps from the registry
                                    cacheRegistry.remove(fileName);
                                }

                                isSuccessfullyMerged = true;
                            }
                        }
                        if (isSuccessfullyMerged) {
                            // Stamping lastChangeTime marks the merged map as unsaved, so the next
                            // saveIfModified writes it under the current file name.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                        }
                    } else {
                        // An ordinary load is applied only when it is for the file that is still
                        // current. switchCache, with mergeCurrent true, adopts the map registered
                        // under the name. When that map is a different object, switchCache merges
                        // in the current map, so statuses set while the load ran are kept.
                        if (fileName.equals(currentFileName)) {
                            switchCache(fileName, true);
                            if (fileName.equals(pendingFileName)) {
                                pendingFileName = "";
                            }
                            // Counting the load as a change makes the next saveIfModified write
                            // the file back with the merged statuses included.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                            loadingFileName = "";
                        }
                    }
                }
            }
            // Only the load in flight is acknowledged; a cancel for any other name is ignored.
            if ("com.garsavik.lagupopuler.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.garsavik.lagupopuler.extra.FILENAME");
                if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastCancelled(fileName);
                    loadingFileName = "";
                }
            }
            // For a merge request, a missing file is flagged so mergeCache skips it from then on.
            // For an ordinary load, it is reported as a generic error and the load slot is freed.
            if ("com.garsavik.lagupopuler.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String fileName = intent.getStringExtra("com.garsavik.lagupopuler.extra.FILENAME");
                if (intent.getBooleanExtra("com.garsavik.lagupopuler.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, fileName);
                } else if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastError();
                    loadingFileName = "";
                }
            }
            if ("com.garsavik.lagupopuler.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.garsavik.lagupopuler.extra.FILENAME");
                // A failed merge is dropped without flagging the file, so a later mergeCache call
                // asks the loader for it again.
                if (intent.getBooleanExtra("com.garsavik.lagupopuler.extra.MERGE_AND_DELETE", false)) {
                    return;
                } else if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastError();
                    loadingFileName = "";
                }
            }
        }
    }

    /**
     * Receives the outcome of updater runs that FileDownloaderReceiver started for downloads
     * belonging to another cache file. Only pendingDownloads membership decides whether the event
     * closes one of this instance's counted downloads.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.garsavik.lagupopuler.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.garsavik.lagupopuler.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.garsavik.lagupopuler.extra.PATH");

                    // The updater request carried every extra of the downloader's reply, which is
                    // how AUTOPLAY and its PendingIntent arrive here along with the key and path.
                    if (intent.getBooleanExtra("com.garsavik.lagupopuler.extra.AUTOPLAY", false)) {
                        PendingIntent pi = intent.getParcelableExtra("com.garsavik.lagupopuler.extra.AUTOPLAY_INTENT");
                        if (pi != null) {
                            try {
                                pi.send();
                            } catch (PendingIntent.CanceledException e) {
                                // ignore
                            }
                        }
                    }

                    boolean isPending = isPending(key);

                    if (isPending) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        }
                        // The app hears DOWNLOADED whether or not the key is pending; only a
                        // pending key also settles the counter.
                        broadcastDownloaded(key, path);
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfModified();
                            stopForeground(true);
                        }
                    } else {
                        // download was not started by this instance
                        broadcastDownloaded(key, path);
                    }
                }
            }
            // A cancelled or failed update only settles the counter for a pending key; the app is
            // not told.
            if ("com.garsavik.lagupopuler.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.garsavik.lagupopuler.extra.KEY");
                if (key != null && key.length() > 0) {
                    boolean isPending = isPending(key);
                    if (isPending) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfModified();
                            stopForeground(true);
                        }
                    }
                }
            }
            if ("com.garsavik.lagupopuler.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.garsavik.lagupopuler.extra.KEY");
                if (key != null && key.length() > 0) {
                    boolean isPending = isPending(key);
                    if (isPending) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfModified();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Optional outside listener; cacheStatusListener forwards every status change to it after
     * broadcasting.
     */
    private AudioCacheApi.StatusListener statusListener;

    /**
     * Given to every map this service creates or adopts. A successful delete is reported as
     * AudioCache DELETED; a failed one goes out as an ERROR whose message names the path.
     */
    private AudioCacheMap.MapDeleteListener deleteListener = new AudioCacheMap.MapDeleteListener() {
        @Override
        public void onDeleteResult(String fromUri, String toPath, boolean success) {
            if (success) {
                broadcastDeleted(fromUri, toPath);
            } else {
                broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, toPath));
            }
        }
    };

    /**
     * Field initialisers run in declaration order, so deleteListener is already set when this map
     * is built. cacheStatusListener is declared later and is still null here, which is why
     * onCreate attaches it.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(deleteListener);

    /**
     * Each call stamps lastChangeTime, which makes hasChangesSinceSave true. It then broadcasts
     * STATUS_CHANGE with the key in the FILE extra and the enum name in STATUS.
     */
    private AudioCacheApi.StatusListener cacheStatusListener = new AudioCacheApi.StatusListener() {
        @Override
        public void onStatusChanged(String key, CacheItem.Status status) {
            lastChangeTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.garsavik.lagupopuler.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.garsavik.lagupopuler.extra.STATUS", status.name());
            intent.putExtra("com.garsavik.lagupopuler.extra.FILE", key);
            broadcastManager.sendBroadcast(intent);

            if (statusListener != null) statusListener.onStatusChanged(key, status);
        }
    };

    /**
     * Makes fileName the current file. With no map registered under the name, a new empty map is
     * registered and a load is started, and the loaded data arrives later through the loader
     * receiver. With a map registered, that map is adopted, optionally taking in the entries of
     * the outgoing map. currentFileName is set last in both cases.
     */
    private void switchCache(String fileName, boolean mergeCurrent) {
        AudioCacheMap cache = getMap(fileName);
        if (cache == null) {
            cacheMap = new AudioCacheMap(deleteListener);
            cacheMap.statusListener = cacheStatusListener;
            // Registering the empty map before the load starts means getMap finds a map for this
            // name while the load runs.
            registerMap(fileName, cacheMap);
            loadCache(fileName);
        } else {
            cache.deleteListener = deleteListener;
            cache.statusListener = cacheStatusListener;
            // setCurrentFile passes false when it has just saved a previous file, so that file's
            // entries stay with it. True is used when there was no named file yet and when a load
            // completes.
            if (mergeCurrent && cacheMap != null && cache != cacheMap) {
                // preserve status set for current load
                cache.mergeFrom(cacheMap);
            }
            cacheMap = cache;
        }
        currentFileName = fileName;
    }

    // region Helpers -----------------------------------------------------------------------------------

    private long lastChangeTime;
    /**
     * Both times start at 0, so a fresh service reports no changes until a status change or load
     * stamps lastChangeTime. Example: a save started at 900 finishes while a change stamps 1000,
     * which leaves 1000 > 900, and the next check asks for another save.
     */
    private boolean hasChangesSinceSave() {
        return lastChangeTime > lastSaveTime;
    }
    /**
     * Writes the current map under currentFileName only when something changed since the last
     * successful save. startSaver ignores the request when currentFileName is empty or that file
     * is already being saved.
     */
    private void saveIfModified() {
        if (hasChangesSinceSave()) {
            System.currentTimeMillis();
            startSaver(currentFileName, cacheMap);
        }
    }

    /**
     * Sets a "notfound_" flag for the file name in the service's private preferences, and
     * mergeCache reads the same key to skip the file. apply writes to disk later, but the
     * in-memory preferences return the new value at once.
     */
    private static void markNotFound(Context context, String key) {
        if (key != null && key.length() > 0) {
            SharedPreferences sharedPref = context.getSharedPreferences(
                    "AudioCacheService", Context.MODE_PRIVATE);
            if (sharedPref != null) {
                SharedPreferences.Editor editor = sharedPref.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + key, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Built once and reused, so each PROGRESS update only changes text and progress on the same
     * builder. The "audio_cache" channel id matches the channel onCreate creates on Android 8.0
     * and above.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                .setContentTitle(getString(R.string.status_downloading))
                .setCategory(Notification.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setTicker("")          // suppress tickers
                .setOnlyAlertOnce(true)		// alert only once
                .setOngoing(true)		    // does not clear when swiped
                .setShowWhen(false);        // hide notification timestamp
        }

        return notificationBuilder;

    }

    /**
     * The set is created on first use. ArraySet holds each key once, so a DOWNLOADING event for a
     * key download already added does not duplicate it.
     */
    private void addPending(String key) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(key);
    }
    /**
     * Accepts null for both the set and the key, since the set falls back to null whenever it
     * empties.
     */
    final boolean isPending(String key) {
        // downloads started or seen by this instance
        return pendingDownloads != null && key != null && pendingDownloads.contains(key);
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Returning true asks the system to call onRebind instead of onBind when a client binds again.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        // called when the last client has disconnected

        return true;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Generic error with an empty FILE extra, used where a failure cannot be tied to one item.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.garsavik.lagupopuler.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.garsavik.lagupopuler.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }
    private void broadcastErrorFor(String file) {
        Intent intent = new Intent();
        intent.setAction("com.garsavik.lagupopuler.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.garsavik.lagupopuler.extra.FILE", file);
        broadcastManager.sendBroadcast(intent);
    }
    /**
     * Same ERROR action; listeners can tell it from the generic form by the ERROR_MESSAGE extra
     * and the item key in FILE.
     */
    final void broadcastErrorMessage(String file, String message) {
        Intent intent = new Intent();
        intent.setAction("com.garsavik.lagupopuler.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.garsavik.lagupopuler.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.garsavik.lagupopuler.extra.FILE", file);
        broadcastManager.sendBroadcast(intent);
    }
    /**
     * Sent for downloads finished into the current map and for those the updater recorded into
     * another cache file.
     */
    final void broadcastDownloaded(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.garsavik.lagupopuler.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.garsavik.lagupopuler.extra.FROM_URI", key);
        intent.putExtra("com.garsavik.lagupopuler.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }
    /**
     * Sent by the map delete listener and by deleteCached once a cached file is gone.
     */
    final void broadcastDeleted(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.garsavik.lagupopuler.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.garsavik.lagupopuler.extra.FROM_URI", key);
        intent.putExtra("com.garsavik.lagupopuler.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }
    /**
     * Sent after a load is applied to the current map or a merge is adopted.
     */
    final void broadcastLoaded(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.garsavik.lagupopuler.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.garsavik.lagupopuler.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(intent);
    }
    /**
     * Used for both a cancelled save and a cancelled load, named by the file.
     */
    final void broadcastCancelled(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.garsavik.lagupopuler.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.garsavik.lagupopuler.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(intent);
    }
    /**
     * Starts the loader service for a file unless that file is already loading; the result comes
     * back through AudioCacheLoaderReceiver. Only one name is tracked, so starting a load of
     * another file replaces loadingFileName, and replies for the earlier file stop matching it.
     */
    final void loadCache(String fileName) {
        if (fileName != null && fileName.length() > 0) {
            if (!fileName.equals(loadingFileName)) {
                // start a loader to process the file
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.garsavik.lagupopuler.extra.FILENAME", fileName);
                loadingFileName = fileName;

                startService(intent);

                // The deferred load is now running, so it no longer needs to wait in
                // pendingFileName.
                if (fileName.equals(pendingFileName)) pendingFileName = "";
            }
        }
    }

    /**
     * Saves whatever map is current under the given name. setCurrentFile relies on this to store
     * the outgoing map under its own name before switching.
     */
    private void saveCache(String fileName) {
        startSaver(fileName, cacheMap);
    }

    /**
     * Registers sourceMap under the name before starting the saver, because only the file name
     * travels in the intent. A second request for the name already being saved is dropped, not
     * queued. saveStartTime is taken here so that edits made while the save runs stay newer than
     * the recorded save.
     */
    private void startSaver(String fromFileName, AudioCacheMap sourceMap) {
        if (fromFileName != null && fromFileName.length() > 0 && sourceMap != null) {
            if (!fromFileName.equals(savingFileName)) {      // a save of this file is already running
                Intent intent = new Intent(this, AudioCacheSaver.class);
                registerMap(fromFileName, sourceMap);
                intent.putExtra("com.garsavik.lagupopuler.extra.FILENAME", fromFileName);
                savingFileName = fromFileName;
                saveStartTime = System.currentTimeMillis();
                ContextCompat.startForegroundService(this, intent);
            }
        }
    }

    //endregion

    // region Events ------------------------------------------------------------------------------------

    @Override
    public void onDestroy() {
        // The receivers are unregistered before the final save, so this instance never receives
        // that save's reply. Clearing savingFileName first keeps the final saveIfModified from
        // being dropped as a repeat of a save still in flight.
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        saveIfModified();

        // The listeners are detached because the map may stay in the static registry, and it must
        // no longer call into this destroyed service.
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;

        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new ServiceBinder that holds this instance.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Fetched first, because the receivers registered below and every broadcast helper go
        // through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // cached audio files go to <app files>/audio_cache
        AudioCacheMap.setDirectory(getFilePath(""));

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // android 8.0 or above requires a notification channel
            NotificationChannel channel = new NotificationChannel(/* id */ "audio_cache", /* name */ getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            // VISIBILITY_SECRET keeps download notifications on this channel off the lock screen.
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);            // suppress showing badges on launchers
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // ensure the cache map exists
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(deleteListener);
        }
        // Attached here because cacheStatusListener was still null when the cacheMap field was
        // initialised.
        cacheMap.statusListener = cacheStatusListener;

        // The null checks keep each receiver from being registered twice; onDestroy sets them back
        // to null after unregistering.
        if (downloaderReceiver == null) {
            IntentFilter iff = new IntentFilter("com.garsavik.lagupopuler.FileDownloader.broadcast.DOWNLOADED");
            iff.addAction("com.garsavik.lagupopuler.FileDownloader.broadcast.DOWNLOADING");
            iff.addAction("com.garsavik.lagupopuler.FileDownloader.broadcast.PROGRESS");
            iff.addAction("com.garsavik.lagupopuler.FileDownloader.broadcast.CANCELLED");
            iff.addAction("com.garsavik.lagupopuler.FileDownloader.broadcast.ERROR");
            iff.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, iff);
            }
        }
        if (saverReceiver == null) {
            IntentFilter iff = new IntentFilter("com.garsavik.lagupopuler.AudioCacheSaver.broadcast.SAVED");
            iff.addAction("com.garsavik.lagupopuler.AudioCacheSaver.broadcast.CANCELLED");
            iff.addAction("com.garsavik.lagupopuler.AudioCacheSaver.broadcast.ERROR");
            iff.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, iff);
                // A newly registered saver receiver starts with no save in flight.
                savingFileName = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter iff = new IntentFilter("com.garsavik.lagupopuler.AudioCacheLoader.broadcast.LOADED");
            iff.addAction("com.garsavik.lagupopuler.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            iff.addAction("com.garsavik.lagupopuler.AudioCacheLoader.broadcast.CANCELLED");
            iff.addAction("com.garsavik.lagupopuler.AudioCacheLoader.broadcast.ERROR");
            iff.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, iff);
                // A newly registered loader receiver starts with no load in flight.
                loadingFileName = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter iff = new IntentFilter("com.garsavik.lagupopuler.AudioCacheUpdater.broadcast.SAVED");
            iff.addAction("com.garsavik.lagupopuler.AudioCacheUpdater.broadcast.CANCELLED");
            iff.addAction("com.garsavik.lagupopuler.AudioCacheUpdater.broadcast.ERROR");
            iff.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, iff);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();

        // START needs no work: starting the service is enough to run onCreate, which registers the
        // receivers.
        if (action.equals("com.garsavik.lagupopuler.AudioCache.action.START")) {
            // nothing to do on start
        } else if (action.equals("com.garsavik.lagupopuler.AudioCache.action.SAVE_CACHE")) {
            String fileName = intent.getStringExtra("com.garsavik.lagupopuler.extra.FILENAME");
            if (fileName == null || fileName.length() == 0) {
                if (currentFileName != null && currentFileName.length() > 0) {
                    fileName = currentFileName;
                }
            }

            // With ONLY_IF_CHANGED, the save is skipped when nothing was stamped since the last
            // successful save; without it a save is tried even if nothing changed. An empty name
            // with no current file reaches startSaver, which ignores it.
            boolean onlyIfChanged = intent.getBooleanExtra("com.garsavik.lagupopuler.extra.ONLY_IF_CHANGED", false);
            if (!onlyIfChanged || hasChangesSinceSave()) {
                saveCache(fileName);
            }
        } else if (action.equals("com.garsavik.lagupopuler.AudioCache.action.LOAD_CACHE")) {
            String fileName = intent.getStringExtra("com.garsavik.lagupopuler.extra.FILENAME");
            if (fileName == null || fileName.length() == 0) {
                if (currentFileName != null && currentFileName.length() > 0) {
                    fileName = currentFileName;
                }
            }

            // An empty name with no current file is ignored by loadCache, and a load already
            // running for the name is not restarted.
            loadCache(fileName);
        } else if (action.equals("com.garsavik.lagupopuler.AudioCache.action.SET_ITEM")) {
            // not handled
        } else if (action.equals("com.garsavik.lagupopuler.AudioCache.action.DOWNLOAD")) {
            String key = intent.getStringExtra("com.garsavik.lagupopuler.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.garsavik.lagupopuler.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.garsavik.lagupopuler.extra.AUTOPLAY", false);
            PendingIntent playBackLaunchIntent = intent.getParcelableExtra("com.garsavik.lagupopuler.extra.AUTOPLAY_INTENT");

            // The extras map one to one onto download's arguments; the boolean result is not
            // reported back.
            download(key, overwrite, autoplay, playBackLaunchIntent);
        } else if (action.equals("com.garsavik.lagupopuler.AudioCache.action.DELETE")) {
            // delete a cached file
            String key = intent.getStringExtra("com.garsavik.lagupopuler.extra.FROM_URI");

            // The returned flag is dropped; the outcome reaches listeners later as DELETED or
            // ERROR.
            deleteCached(key);
        }

        // START_NOT_STICKY: if the system kills the service, it is not recreated until another
        // start request arrives.
        return START_NOT_STICKY;
    }


    @Override
    public String getCachedPath(String key) {
        // With no map, as after onDestroy, an empty string comes back instead of null.
        return (cacheMap != null) ? cacheMap.getCachedPath(key) : "";
    }

    @Override
    public void setStatus(String key, CacheItem.Status status) {
        if (cacheMap != null) {
            cacheMap.setStatus(key, status);
        }
    }

    @Override
    public void setProgress(String key, int progress) {
        if (cacheMap != null) {
            cacheMap.setProgress(key, progress);
        }
    }

    public final void setDownloaded(String key, boolean downloaded) {
        if (cacheMap != null) {
            cacheMap.setDownloaded(key, downloaded);
        }
    }

    /**
     * Returns true when the key is already pending, when a cached file still exists on disk and
     * overwrite is false, or when the downloader was started. It returns false when there is no
     * map, the key is empty or caching is disabled. Example: a cached key whose file exists gets
     * READY and ALREADY_IN_CACHE with no downloader call; with overwrite true the same key is
     * fetched again.
     */
    @Override
    public boolean download(String key, boolean overwrite, boolean autoplay, PendingIntent playBackLaunchIntent) {
        // already being downloaded by this instance
        if (isPending(key)) {
            // Returning before the increment means a repeated request neither counts the download
            // twice nor starts a second one.
            return true;
        }

        boolean success = false;

        Notification notification = getNotificationBuilder().setContentText("").build();
        // The download is counted and the service promoted to the foreground before the checks
        // below; the paths that start no download undo both. The notification starts with empty
        // text, and PROGRESS broadcasts fill in the file name and progress.
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);

        if (cacheMap != null && key != null && key.length() > 0) {
            // A cached entry whose file has gone from disk falls through to a new download.
            if (!overwrite && cacheMap.hasCachedFile(key)) {
                // ensure that the file still exists
                String path = cacheMap.getCachedPath(key);
                File file = new File(path);

                if (file.exists()) {

                    cacheMap.setStatus(key, CacheItem.Status.READY);

                    Intent alreadyInCache = new Intent();
                    alreadyInCache.setAction("com.garsavik.lagupopuler.AudioCache.broadcast.ALREADY_IN_CACHE");
                    alreadyInCache.addCategory(Intent.CATEGORY_DEFAULT);
                    alreadyInCache.putExtra("com.garsavik.lagupopuler.extra.FROM_URI", key);
                    alreadyInCache.putExtra("com.garsavik.lagupopuler.extra.TO_PATH", path);
                    broadcastManager.sendBroadcast(alreadyInCache);

                    // The tentative count is undone. The service leaves the foreground only if no
                    // other download is still counted.
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        stopForeground(true);
                    }
                    return true;
                }
            }

            // With caching disabled nothing is queued, and the block at the end undoes the count
            // and returns false.
            if (CacheSettings.isEnabled()) {
                cacheMap.setStatus(key, CacheItem.Status.QUEUED);
                File directory = new File(cacheMap.getDirectory());
                directory.mkdirs();

                // get or generate the local path name for this cache item entry
                String localPath = cacheMap.getTempPath(key);
                cacheMap.setTempPath(key, localPath);

                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.garsavik.lagupopuler.extra.FROM_URI", key);
                intent.putExtra("com.garsavik.lagupopuler.extra.TO_PATH", cacheMap.getCachedPath(key));
                intent.putExtra("com.garsavik.lagupopuler.extra.ACCEPT_HEADER", "audio/*");      // accept audio mime types only
                intent.putExtra("com.garsavik.lagupopuler.extra.AUTOPLAY", autoplay);
                intent.putExtra("com.garsavik.lagupopuler.extra.AUDIO_CACHE_FILENAME", currentFileName);                 // used by the receivers to match the download to a cache map
                intent.putExtra("com.garsavik.lagupopuler.extra.TIMESTAMP", System.currentTimeMillis());

                if (playBackLaunchIntent != null)
                    intent.putExtra("com.garsavik.lagupopuler.extra.AUTOPLAY_INTENT", playBackLaunchIntent);
                intent.putExtra("com.garsavik.lagupopuler.extra.OVERWRITE", false);
                ArrayList<String> mimeTypes = new ArrayList<String>();
                mimeTypes.add("text/html");
                intent.putStringArrayListExtra("com.garsavik.lagupopuler.extra.UNACCEPTABLE_MIME_TYPES", mimeTypes);

                // The key becomes pending only after the downloader has been started. Its
                // DOWNLOADING broadcast adds the key again, and the set absorbs the repeat.
                startService(intent);

                addPending(key);    // track downloads started by this instance
                success = true;
            }

        }
        // Any path that started nothing undoes the increment made at the top; other downloads keep
        // the foreground while the count stays positive.
        if (!success) {
            activeDownloads--;
            if (activeDownloads <= 0) {
                activeDownloads = 0;
                stopForeground(true);
            }
        }
        return success;
    }

    @Override
    public boolean queueDownload(String key) {
        // Plain download: an existing cached file is kept, with no autoplay and no launch intent.
        return download(key, false, false, null);
    }

    /**
     * Only asks the downloader to cancel; the status and the counter change later, when the
     * downloader reports CANCELLED. Items in any state other than QUEUED or DOWNLOADING are left
     * alone.
     */
    @Override
    public void cancelDownload(String key) {
        if (cacheMap != null) {
            if (key != null && key.length() > 0) {
                CacheItem.Status status = cacheMap.getStatus(key);
                if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
                    Intent intent = new Intent("com.garsavik.lagupopuler.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                    intent.putExtra("com.garsavik.lagupopuler.extra.FROM_URI", key);
                    intent.putExtra("com.garsavik.lagupopuler.extra.TIMESTAMP", System.currentTimeMillis());
                    intent.putExtra("com.garsavik.lagupopuler.extra.AUDIO_CACHE_FILENAME", currentFileName);
                    startService(intent);
                }
            }
        }
    }

    /**
     * Asks the loader to read another cache file with MERGE_AND_DELETE. The loader receiver then
     * merges the current map into it, adopts it and deletes the file. Files flagged by
     * markNotFound and the current file are skipped, and a null name throws because length is
     * called on it.
     */
    public final void mergeCache(String fileName) {
        if (fileName.length() > 0) {
            // skip files already merged or missing
            boolean notFound = false;
            SharedPreferences sharedPref = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (sharedPref != null) {
                notFound = sharedPref.getBoolean("notfound_" + fileName, false);
            }
            if (!notFound && !fileName.equals(currentFileName)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.garsavik.lagupopuler.extra.FILENAME", fileName);
                intent.putExtra("com.garsavik.lagupopuler.extra.MERGE_AND_DELETE", true);
                startService(intent);
            }
        }
    }

    /**
     * When switching away from a named file, the outgoing map is first saved under its own name,
     * and the switch then runs without merging so entries stay with their file. With no named file
     * yet, the entries gathered so far carry into the new file's map. An empty name or the current
     * name does nothing, and a null name throws.
     */
    @Override
    public void setCurrentFile(String fileName) {
        if (fileName.length() > 0) {
            if (cacheMap != null) {
                if (!fileName.equals(currentFileName)) {
                    if (currentFileName != null && currentFileName.length() > 0) {
                        // save the cache map of the current file before switching
                        registerMap(currentFileName, cacheMap);

                        // saveCache reads cacheMap, so it must run before switchCache replaces the
                        // field; in the other order the new file's map would be written under the
                        // old name.
                        saveCache(currentFileName);
                        switchCache(fileName, false);
                    } else {
                        // no current file yet: keep the current entries
                        switchCache(fileName, true);
                    }
                }
            } else {
                // cacheMap is null only after onDestroy, so there is nothing to save or carry
                // over.
                switchCache(fileName, false);
            }
        }
    }

    /**
     * Returns true once a delete was started or a missing file was recorded, and false when
     * caching is disabled or the key has no cached file. The real outcome arrives later as DELETED
     * or ERROR. Example: for a cached key whose file exists, a delete task starts; on success the
     * map marks the key not downloaded and READY, and DELETED is broadcast.
     */
    @Override
    public boolean deleteCached(String key) {
        boolean initiated = false;
        if (cacheMap != null && key != null && key.length() > 0 && CacheSettings.isEnabled() && cacheMap.hasCachedFile(key)) {
            String path = cacheMap.getCachedPath(key);
            if (path != null && path.length() > 0) {
                File file = new File(path);
                if (file.exists()) {
                    // The map the key belongs to, which onDestroy may clear from the field first.
                    final AudioCacheMap map = cacheMap;
                    FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
                        @Override
                        public void onResult(boolean success) {
                            if (success) {
                                map.setDownloaded(key, false);
                                map.setStatus(key, CacheItem.Status.READY);
                                broadcastDeleted(key, path);
                            } else {
                                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
                            }
                        }
                    });
                    task.execute(path);
                } else {
                    // file already deleted
                    cacheMap.setDownloaded(key, false);
                    cacheMap.setStatus(key, CacheItem.Status.READY);
                }
            }
            initiated = true;
        }
        return initiated;
    }

    @Override
    public CacheItem getItem(String key) {
        return (cacheMap != null) ? cacheMap.getItem(key) : CacheItem.empty();
    }

    @Override
    public boolean isInCache(String key) {
        return (cacheMap != null) ? cacheMap.contains(key) : false;
    }

    @Override
    public boolean hasCachedFile(String key) {
        return cacheMap != null && cacheMap.hasCachedFile(key);
    }

    /** Path of fileName (a CacheItem.fileName) in the cache directory. */
    public String getFilePath(String fileName) {
        // Joins the app's private files directory, the audio_cache folder and the given name into
        // an absolute path; the folder itself is created by download through mkdirs.
        return new File(new File(getFilesDir(), "audio_cache"), fileName).getAbsolutePath();
    }

    // endregion
}
