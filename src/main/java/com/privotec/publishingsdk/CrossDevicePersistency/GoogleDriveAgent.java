/*
 * Keeps a JSON key-value store cached on the device and mirrors it to one JSON file on Google
 * Drive, in either the hidden app folder or the visible root folder. Nothing remote happens until
 * onSignedInToGooglePlayServices supplies an account; that creates the Drive clients and starts a
 * repeating sync loop. The first successful sync finds or creates the file, reads it and compares
 * it with the local cache. Conflicting keys go to the delegate, which can resolve them through
 * chooseRemoteJson or chooseLocalJson, while put updates the cache and uploads the whole cache.
 * The Drive callbacks share mDriveFile, mChangeWasCommitted and mCurrentKeysChanged.
 */
package com.privotec.publishingsdk.CrossDevicePersistency;

import android.app.Activity;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.util.Log;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.drive.DriveClient;
import com.google.android.gms.drive.DriveContents;
import com.google.android.gms.drive.DriveFile;
import com.google.android.gms.drive.DriveFolder;
import com.google.android.gms.drive.DriveResourceClient;
import com.google.android.gms.drive.Metadata;
import com.google.android.gms.drive.MetadataBuffer;
import com.google.android.gms.drive.MetadataChangeSet;
import com.google.android.gms.drive.events.ChangeEvent;
import com.google.android.gms.drive.events.ListenerToken;
import com.google.android.gms.drive.events.OnChangeListener;
import com.google.android.gms.drive.query.Filters;
import com.google.android.gms.drive.query.Query;
import com.google.android.gms.drive.query.SearchableField;
import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.privotec.publishingsdk.core.AppLifeCycleDelegate;
import com.privotec.publishingsdk.core.utils.Utils;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.lang.reflect.Array;
import java.nio.charset.Charset;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * All Drive work is built from chained Tasks, and listeners registered with mActivity are scoped
 * to that activity's lifecycle.
 */
public class GoogleDriveAgent extends AppLifeCycleDelegate {
    private static final String TAG = "GoogleDriveAgent";
    private static final String APP_DATA_FILE_NAME = "appCrossDeviceData.json";
    private final Activity mActivity;
    private DriveClient mDriveClient;
    private DriveResourceClient mDriveResourceClient;
    /**
     * Stays null until a sync has found or created the remote file, and while it is null put only
     * updates the local cache.
     */
    private DriveFile mDriveFile;
    private final CachedJson mCachedJson;
    private final GoogleDriveAgentDelegate mDelegate;
    /**
     * Set only by updateDriveFileFromMetadataBuffer, and while it is false every successful sync
     * runs ensureFileExists again, including the sync right after a new file has been created.
     */
    private boolean mWasFileChecked;
    /**
     * When true, the file goes in the user's visible root folder rather than the app folder, as
     * getFolderTask shows.
     */
    private final boolean mUseRootFolder;
    /**
     * Token from the latest addChangeListener call, which is needed to detach the listener when
     * the tracked file is replaced by an older duplicate.
     */
    private ListenerToken mDriveFileListenerToken;
    /**
     * Set just before this agent uploads and cleared on every sync tick, so Drive change events
     * caused by our own commit are ignored until the next tick.
     */
    private boolean mChangeWasCommitted;

    /**
     * Conflict keys plus keys held by only one side, taken from the latest comparison; both choose
     * methods pass this array to onUpdate.
     */
    private String[] mCurrentKeysChanged;
    private Handler mHandler;
    private Runnable mRunnableCode;

    //delay between syncs in milliseconds
    private int mSyncDelay = 1000*60*1;
    /**
     * Upper bound for mSyncDelay, which starts at 60000 ms and doubles on throttling failures:
     * 60000, 120000, 240000, 480000, then stays at 480000.
     */
    private static final int mMaxSyncDelay = 1000*60*8;

    /**
     * Does no Drive work here; the clients stay null until sign-in, so put and get serve only the
     * local cache before then.
     */
    public GoogleDriveAgent(Activity activity, GoogleDriveAgentDelegate delegate, boolean useRootFolder) {
        mActivity = activity;
        mCachedJson = new CachedJson(mActivity);
        mDelegate = delegate;
        mUseRootFolder = useRootFolder;
        mWasFileChecked = false;
        mDriveFileListenerToken = null;

        if (mUseRootFolder) {
            Log.w(TAG,
                    "WARNING: YOU ARE IN TEST MODE. In the current configuration the user will be able to " +
                            "see and modify the files we create. For production please have useRootFolder set to false.");
        }
        mChangeWasCommitted = false;
    }

    /**
     * Needs mDriveResourceClient and mDriveFile to be set, because it opens the tracked file
     * directly without searching for it first.
     */
    private Task<DriveContents> getRemoteFileIfRemoteFileExistsTask() {
        return mDriveResourceClient.openFile(mDriveFile, DriveFile.MODE_READ_ONLY);
    }

    /**
     * Opens the same file write-only by taking the DriveId from the read-only contents. In put,
     * those contents are used only to get this id.
     */
    private final Continuation<DriveContents, Task<DriveContents>> mReopenForWrite = new Continuation<DriveContents, Task<DriveContents>>() {
        @Override
        public Task<DriveContents> then(@NonNull Task<DriveContents> task) throws Exception {
            DriveContents driveContents = task.getResult();
            Log.v(TAG, "mReopenForWrite::open for write");
            return mDriveResourceClient.openFile(driveContents.getDriveId().asDriveFile(), DriveFile.MODE_WRITE_ONLY);
        }
    };

    /**
     * Resolves which remote file to use: it creates one only when none is tracked and the query
     * found none, and otherwise it adopts the oldest match. If a file is already tracked and the
     * query came back empty, it keeps that file. It throws when no file can be chosen, and that
     * fails the ensureFileExists chain.
     */
    private final Continuation<MetadataBuffer, Task<DriveContents>> mEnsureRemoteFileExistsTask = new Continuation<MetadataBuffer, Task<DriveContents>>() {
        @Override
        public synchronized Task<DriveContents> then(@NonNull Task<MetadataBuffer> task) throws Exception {
            MetadataBuffer metadataBuffer = task.getResult();

            if (mDriveFile == null && metadataBuffer.getCount() == 0) {
                return createNewAppDataFile();
            } else {
                updateDriveFileFromMetadataBuffer(metadataBuffer);

                if (mDriveFile != null) {
                    Task<DriveContents> contentsTask = mDriveResourceClient.openFile(mDriveFile, DriveFile.MODE_READ_ONLY);

                    // The metadata buffer must be released once its entries have been read, and it
                    // is released only after openFile has been called with the chosen DriveFile.
                    metadataBuffer.release();
                    return contentsTask;

                } else {
                    metadataBuffer.release();
                    throw new Exception("failed to open drive file");
                }
            }
        }
    };

    /**
     * Uploads the entire cached JSON, replacing the remote contents, and commits it with metadata
     * changes in one commitContents call.
     */
    private final Continuation<DriveContents, Task<Void>> mWriteToCloudTask = new Continuation<DriveContents, Task<Void>>() {
        @Override
        public Task<Void> then(@NonNull Task<DriveContents> task) throws Exception {
            // Set before the write so the listener's onChange, which fires for both content and
            // metadata changes of this commit, does not treat our own upload as a remote edit.
            mChangeWasCommitted = true;

            Log.v(TAG, "mWriteToCloudTask:: mCachedJson = " + mCachedJson.toString());
            DriveContents contents = task.getResult();
            OutputStream outputStream = contents.getOutputStream();
            outputStream.write(mCachedJson.toString().getBytes(Charset.forName("UTF-8")));


            outputStream.close();

            // Starring the file and stamping the last-viewed date are metadata changes, which the
            // change listener would also report.
            MetadataChangeSet changeSet = new MetadataChangeSet.Builder()
                    .setStarred(true)
                    .setLastViewedByMeDate(new Date())
                    .build();

            return mDriveResourceClient.commitContents(contents, changeSet);
        }
    };

    @NonNull
    private Task<DriveContents> createNewAppDataFile() {
        Log.v(TAG, "mEnsureRemoteFileExistsTask:: no files named " + APP_DATA_FILE_NAME + " found. will create new one.");
        // get the folder and create the content
        final Task<DriveFolder> rootFolderTask = getFolderTask();
        final Task<DriveContents> createContentsTask = mDriveResourceClient.createContents();

        // Looks up the folder and creates the empty contents in parallel, and the next step runs
        // only after both tasks have finished.
        return Tasks.whenAll(rootFolderTask, createContentsTask)
        .continueWithTask(new Continuation<Void, Task<DriveFile>>() {
            @Override
            public Task<DriveFile> then(@NonNull Task<Void> task) throws Exception {
                DriveFolder folder = rootFolderTask.getResult();
                final DriveContents driveContents = createContentsTask.getResult();

                OutputStream outputStream = driveContents.getOutputStream();
                // Uses the platform default charset, but "{}" is plain ASCII, so the bytes match
                // what a later UTF-8 read expects.
                Writer writer = new OutputStreamWriter(outputStream);
                writer.write("{}");
                writer.close();

                MetadataChangeSet changeSet = new MetadataChangeSet.Builder()
                        .setTitle(APP_DATA_FILE_NAME)
                        .setMimeType("application/json")
                        .setStarred(false)
                        .build();

                return mDriveResourceClient.createFile(folder, changeSet, driveContents);
            }
        })
        .continueWithTask(new Continuation<DriveFile, Task<DriveContents>>() {
            @Override
            public Task<DriveContents> then(@NonNull Task<DriveFile> task) throws Exception {
                Log.v(TAG, "created file on drive: " + APP_DATA_FILE_NAME);
                // mDriveFile must be set before the listener is attached and before
                // isSignedInWithFile lets put and fileContentHasChanged reach the file.
                mDriveFile = task.getResult();

                // Remote edits made while mChangeWasCommitted is false lead to a fresh
                // read-and-compare through fileContentHasChanged.
                mDriveResourceClient.addChangeListener(mDriveFile.getDriveId().asDriveResource(), new OnChangeListener() {
                    @Override
                    public void onChange(ChangeEvent changeEvent) {
                        Log.v(TAG, "onChange - " + changeEvent.toString());
                        if (!mChangeWasCommitted) {
                            if(changeEvent.hasContentChanged() || changeEvent.hasMetadataChanged()) {
                                fileContentHasChanged();
                            }
                        } else {
                            Log.v(TAG, "mChangeWasCommitted true - ignoring.");
                        }
                    }
                }).addOnSuccessListener(new OnSuccessListener<ListenerToken>() {
                    @Override
                    public void onSuccess(ListenerToken token) {
                        mDriveFileListenerToken = token;
                        Log.v(TAG, "Added Listener to file ");
                    }
                }).addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        Log.v(TAG, "Failed to add Listener to file ");
                    }
                });

                return mDriveResourceClient.openFile(mDriveFile, DriveFile.MODE_READ_ONLY);
            }
        })
        .addOnSuccessListener(mActivity, new OnSuccessListener<DriveContents>() {
            @Override
            public void onSuccess(DriveContents driveContents) {
                Log.v(TAG, "created file on drive: " + APP_DATA_FILE_NAME);
            }
        })
        .addOnFailureListener(mActivity, new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                Log.e(TAG, "unable to create file", e);
            }
        });
    }

    /**
     * Picks the oldest file with the expected title among the query results and switches tracking
     * to it. If a different file was tracked before, it detaches that file's listener and deletes
     * it from Drive.
     */
    private void updateDriveFileFromMetadataBuffer(MetadataBuffer metadataBuffer) {
        mWasFileChecked = true;

        Log.v(TAG, APP_DATA_FILE_NAME + " already exists.");
        Date oldestDate = null;
        Metadata oldestMetadata = null;
        for (Metadata metadata : metadataBuffer) {
            if (metadata.getTitle().equals(APP_DATA_FILE_NAME)) {
                // Only a strictly earlier creation date replaces the current choice, so when two
                // files share a date the first one in the buffer wins. For example, with dates 5,
                // 3 and 3, the first file dated 3 is chosen.
                if (oldestDate == null || oldestDate.after(metadata.getCreatedDate())) {
                    oldestDate = metadata.getCreatedDate();
                    oldestMetadata = metadata;
                }
            }
        }

        // An empty buffer, or one with no exact title match, leaves the tracked file and its
        // listener as they are.
        if (oldestMetadata == null) {
            return;
        }

        // When the tracked file is already the oldest, nothing changes, so repeated syncs do not
        // stack extra listeners on it.
        if (mDriveFile == null || !mDriveFile.getDriveId().equals(oldestMetadata.getDriveId())) {
            if (mDriveFile != null) {
                mDriveResourceClient.removeChangeListener(mDriveFileListenerToken);
                mDriveResourceClient.delete(mDriveFile.getDriveId().asDriveResource()).addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {
                        Log.v(TAG, "deleted duplicate app file");
                    }
                });
            }
            mDriveFile = oldestMetadata.getDriveId().asDriveFile();

            mDriveResourceClient.addChangeListener(mDriveFile.getDriveId().asDriveResource(), new OnChangeListener() {
                @Override
                public void onChange(ChangeEvent changeEvent) {
                    Log.v(TAG, "onChange - " + changeEvent.toString());
                    if (!mChangeWasCommitted) {
                        if (changeEvent.hasContentChanged() || changeEvent.hasMetadataChanged()) {
                            fileContentHasChanged();
                        }
                    } else {
                        Log.v(TAG, "mChangeWasCommitted true - ignoring.");
                    }
                }
            }).addOnSuccessListener(new OnSuccessListener<ListenerToken>() {
                @Override
                public void onSuccess(ListenerToken token) {
                    mDriveFileListenerToken = token;
                    Log.v(TAG, "Added Listener to file ");
                }
            }).addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(@NonNull Exception e) {
                    Log.v(TAG, "Failed to add Listener to file ");
                }
            });
        }
    }


    /**
     * The value is written to the cache first, so get sees it at once even if the upload later
     * fails. The value must be non-null, because its toString() is called for logging before
     * anything is stored.
     */
    public void put(String key, Object value) {
        Log.v(TAG, "put:: " + key + ", " + value.toString());
        mCachedJson.writeObject(key, value);
        // Before sign-in, or before a remote file is known, the change stays local. It reaches
        // Drive later only through a choose method, which writes back the merged cache.
        if (isSignedInWithFile()) {
            getRemoteFileIfRemoteFileExistsTask()
            .continueWithTask(mReopenForWrite)
            .continueWithTask(mWriteToCloudTask)
            .addOnSuccessListener(mActivity, new OnSuccessListener<Void>() {
                @Override
                public void onSuccess(Void aVoid) {
                    Log.v(TAG, "put:: " + key + " : " + value + " success");
                }
            })
            .addOnFailureListener(mActivity, new OnFailureListener() {
                @Override
                public void onFailure(@NonNull Exception e) {
                    Log.e(TAG, "put:: failed. e - " + e.getMessage(), e);
                }
            });
        }
    }

    /**
     * Reads only the local cache and never waits for Drive. A JSONException from the cache is
     * logged and returned as null.
     */
    public Object get(String key) {
        try {
            return mCachedJson.get(key);
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage());
            return null;
        }
    }

    private boolean isSignedIn() {
        return mDriveClient != null && mDriveResourceClient != null;
    }

    private boolean isSignedInWithFile() {
        return mDriveFile != null && isSignedIn();
    }

    /**
     * Runs its setup only once, because a second call returns early once mDriveClient exists. The
     * argument must be a GoogleSignInAccount; anything else, including null, is only logged and
     * leaves the agent local-only.
     */
    public void onSignedInToGooglePlayServices(Object obj) {
        Log.i(TAG, "onSignedInToGooglePlayServices");

        if (mDriveClient != null) {
            return;
        }

        if (obj != null && obj instanceof GoogleSignInAccount) {
            GoogleSignInAccount account = (GoogleSignInAccount) obj;
            mDriveClient = Drive.getDriveClient(mActivity, account);
            mDriveResourceClient = Drive.getDriveResourceClient(mActivity, account);
            requestSyncForever();
        } else {
            Log.e(TAG, "did not receive account details from gpg unity plugin.");
        }
    }

    /**
     * Returns an empty object when available() reports 0 bytes, and null when reading or parsing
     * fails. It closes the stream in every case, so a second close by the caller does nothing new.
     */
    private JSONObject jsonFromInputStream(InputStream inputStream) {
        try {
            if (inputStream.available() == 0) {
                return new JSONObject();
            }

            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"), 8);
            StringBuilder sb = new StringBuilder();
            String line = null;
            while ((line = reader.readLine()) != null) {
                // The added line breaks sit between JSON tokens, so they do not change the parsed
                // result.
                sb.append(line).append("\n");
            }
            String json = sb.toString();

            // try parse the string to a JSON object
            try {
                return new JSONObject(json);
            } catch (Exception e) {
                Log.v(TAG, "failed to parse json. exception - " + e.getMessage());
                return null;
            }
        } catch (Exception e) {
            Log.v(TAG, "failed to parse json. exception - " + e.getMessage());
            return null;

        } finally {
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
            } catch (Exception e) {

            }
        }
    }

    /**
     * Chains four steps: get the folder, query for the file by title, choose or create the file
     * and open it, then load its contents and compare them with the cache. Any failing step skips
     * the rest and reaches the failure listener.
     */
    private void ensureFileExists() {
        getFolderTask()
        .continueWithTask(mQueryConfigFileTask)
        .continueWithTask(mEnsureRemoteFileExistsTask)
        .continueWith(mLoadRemoteAndCompare)
        .addOnSuccessListener(mActivity, new OnSuccessListener<Void>() {
            @Override
            public void onSuccess(Void aVoid) {
                Log.v(TAG, "ensureFileExists:: success");
            }

        })
        .addOnFailureListener(mActivity, new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                Log.e(TAG, "ensureFileExists:: failed", e);
            }
        });
    }

    /**
     * mUseRootFolder decides whether the file is kept in the root folder or the app folder.
     */
    private Task<DriveFolder> getFolderTask() {
        if (mUseRootFolder) {
            return mDriveResourceClient.getRootFolder();
        } else {
            return mDriveResourceClient.getAppFolder();
        }
    }

    /**
     * The title filter matches exactly and searches only the folder's direct children.
     */
    private final Continuation<DriveFolder, Task<MetadataBuffer>> mQueryConfigFileTask = new Continuation<DriveFolder, Task<MetadataBuffer>>() {
        @Override
        public Task<MetadataBuffer> then(@NonNull Task<DriveFolder> task) throws Exception {
            DriveFolder folder = task.getResult();

            Query query = new Query.Builder()
                    .addFilter(Filters.eq(SearchableField.TITLE, APP_DATA_FILE_NAME))
                    .build();

            return mDriveResourceClient.queryChildren(folder, query);
        }
    };

    /**
     * Uses continueWith, so when opening failed, getResult rethrows that failure and this step
     * fails too. On success it parses the remote file and hands it, with the current cache, to
     * compareJsonsAndNotify.
     */
    private final Continuation<DriveContents, Void> mLoadRemoteAndCompare = new Continuation<DriveContents, Void>() {
        @Override
        public Void then(@NonNull Task<DriveContents> task) throws Exception {
            DriveContents driveContents = task.getResult();
            Log.v(TAG, "mLoadRemoteAndCompare:: driveContents - " + driveContents.getDriveId());

            final InputStream inputStream = driveContents.getInputStream();
            final JSONObject parsedJson = jsonFromInputStream(inputStream);
            inputStream.close();

            JSONObject localJson = mCachedJson.getJsonObject();
            compareJsonsAndNotify(localJson, parsedJson);
            return null;

        }
    };

    /**
     * The result takes its element type from a's runtime class. For example, joining {"x","y"}
     * with {"z"} gives {"x","y","z"}, with b's items starting at index aLen, which is 2 here.
     */
    public <T> T[] concatenate(T[] a, T[] b) {
        int aLen = a.length;
        int bLen = b.length;

        @SuppressWarnings("unchecked")
        T[] c = (T[]) Array.newInstance(a.getClass().getComponentType(), aLen+bLen);
        System.arraycopy(a, 0, c, 0, aLen);
        System.arraycopy(b, 0, c, aLen, bLen);

        return c;
    }

    /**
     * Records every differing key in mCurrentKeysChanged before deciding. Conflicting keys are
     * passed to the delegate to decide. Keys present on only one side are merged automatically
     * with local priority. When both lists are empty, nothing happens.
     */
    private void compareJsonsAndNotify(JSONObject localJson, JSONObject remoteJson) {
        Log.v(TAG, "compareJsonsAndNotify..... \n Local json :\n" + localJson.toString() + "\n... remote:\n " + remoteJson.toString());

        String[] diffToNotifyOnRemoteChange = Utils.getJsonsConflictKeysChanged(localJson, remoteJson);
        String[] mutuallyExclusiveKeys = Utils.getJsonsMutuallyExclusiveKeys(localJson, remoteJson);

        mCurrentKeysChanged = concatenate(diffToNotifyOnRemoteChange, mutuallyExclusiveKeys);

        // The delegate receives the combined array, so it also sees the one-sided keys. The
        // automatic merge runs only when there are no conflicts at all.
        if (diffToNotifyOnRemoteChange.length > 0) {
            if(mDelegate != null) {
                mDelegate.onDiffDeteceted(Reason.REMOTE_CHANGED_DETECTED, mCurrentKeysChanged);
            }
        } else if (mutuallyExclusiveKeys.length > 0) {
            Log.v(TAG, "automatic sync - no conflict");
            chooseLocalJson();
        }
    }

    /**
     * Re-reads the tracked file after a remote change event and runs the same comparison as the
     * initial sync. It does nothing until both the clients and the file are known.
     */
    private void fileContentHasChanged() {
        if (isSignedInWithFile()) {
            getRemoteFileIfRemoteFileExistsTask()
                    .continueWith(mLoadRemoteAndCompare)
                    .addOnSuccessListener(mActivity, new OnSuccessListener<Void>() {
                        @Override
                        public void onSuccess(Void aVoid) {
                            Log.v(TAG, "updated cached json");
                        }

                    })
                    .addOnFailureListener(mActivity, new OnFailureListener() {
                        @Override
                        public void onFailure(@NonNull Exception e) {
                            Log.e(TAG, "not updated cached json", e);
                            Log.v(TAG, "not updated cached json: failed");
                        }
                    });
        }
    }

    /**
     * Runs on the Looper of the calling thread, through a Handler made with the no-argument
     * constructor. The first tick runs right away, and each tick schedules the next one, so the
     * loop never stops.
     */
    private void requestSyncForever() {
        mHandler = new Handler();
        mRunnableCode = new Runnable() {
            @Override
            public void run() {
                // Each tick re-arms change detection, so remote edits that Drive reports after
                // this point are compared again.
                mChangeWasCommitted = false;
                mDriveClient.requestSync().addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        Log.v(TAG, "Failed to sync " + e.getMessage());
                        // on status 1507, increase the interval between sync attempts
                        if (e instanceof ApiException) {
                            if (((ApiException)e).getStatusCode() == 1507) {
                                // Only status 1507 backs off. For example, 60000 becomes 120000
                                // ms, and any result above 480000 is clamped to 480000. The delay
                                // is never reduced again.
                                mSyncDelay = mSyncDelay * 2;
                                // set max limit
                                if (mSyncDelay > mMaxSyncDelay) {
                                    mSyncDelay = mMaxSyncDelay;
                                }
                                Log.v(TAG, "New delay = " + mSyncDelay);
                            }
                        }
                    }
                }).addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {
                        if (!mWasFileChecked) {
                            ensureFileExists();
                        }
                        Log.v(TAG, "Sync success");
                    }
                });


                // The next tick is scheduled as soon as requestSync has been issued, not when it
                // completes. A doubling made by a failure callback that arrives later applies only
                // from the following scheduling onward.
                mHandler.postDelayed(mRunnableCode, mSyncDelay);
            }
        };

        mHandler.post(mRunnableCode);
    }

    /**
     * Merges local and remote with the remote side taking priority, stores the merge in the cache,
     * then uploads the whole cache and notifies the delegate with mCurrentKeysChanged. Unlike put,
     * it does not check isSignedInWithFile first, so the clients and mDriveFile must already be
     * set.
     */
    public void chooseRemoteJson() {
        getRemoteFileIfRemoteFileExistsTask()
                .continueWith(new Continuation<DriveContents, DriveContents>() {
                    @Override
                    public DriveContents then(@NonNull Task<DriveContents> task) throws Exception {
                        DriveContents driveContents = task.getResult();
                        final InputStream inputStream = driveContents.getInputStream();
                        final JSONObject parsedJson = jsonFromInputStream(inputStream);
                        inputStream.close();

                        JSONObject localJson = mCachedJson.getJsonObject();
                        // The false flag is the only difference from chooseLocalJson, which passes
                        // true.
                        JSONObject mergedJson = Utils.mergeJsons(localJson, parsedJson, false);
                        mCachedJson.setJson(mergedJson);

                        return driveContents;
                    }
                })
                .continueWithTask(mReopenForWrite)
                .continueWithTask(mWriteToCloudTask)
                .addOnSuccessListener(mActivity, new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {
                        Log.v(TAG, "chooseLocalJson::onSuccess");
                        if (mDelegate != null)
                            mDelegate.onUpdate(mCurrentKeysChanged);
                    }
                })
                .addOnFailureListener(mActivity, new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        Log.e(TAG, "chooseLocalJson::onFailure e - ", e);
                    }
                });
    }

    /**
     * Merges the remote file into the cache with local values taking priority, then uploads the
     * merge and notifies the delegate. compareJsonsAndNotify also calls it automatically when keys
     * differ without any conflict.
     */
    public void chooseLocalJson() {
        getRemoteFileIfRemoteFileExistsTask()
                .continueWith(new Continuation<DriveContents, DriveContents>() {
                    @Override
                    public DriveContents then(@NonNull Task<DriveContents> task) throws Exception {
                        DriveContents driveContents = task.getResult();
                        final InputStream inputStream = driveContents.getInputStream();
                        final JSONObject parsedJson = jsonFromInputStream(inputStream);
                        inputStream.close();

                        JSONObject localJson = mCachedJson.getJsonObject();
                        // The merge is built from a fresh read of the remote file, so remote-only
                        // keys written since the comparison are still kept.
                        JSONObject mergedJson = Utils.mergeJsons(localJson, parsedJson, true);
                        mCachedJson.setJson(mergedJson);

                        return driveContents;
                    }
                })
                .continueWithTask(mReopenForWrite)
                .continueWithTask(mWriteToCloudTask)
                .addOnSuccessListener(mActivity, new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {
                        Log.v(TAG, "chooseLocalJson::onSuccess");
                        if (mDelegate != null)
                            mDelegate.onUpdate(mCurrentKeysChanged);
                    }
                })
                .addOnFailureListener(mActivity, new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        Log.e(TAG, "chooseLocalJson::onFailure e - ", e);
                    }
                });
    }


    /**
     * The only value passed to onDiffDeteceted, used when compareJsonsAndNotify finds conflicting
     * keys.
     */
    enum Reason {
        REMOTE_CHANGED_DETECTED
    }
}
