/*
 * Runs HTTP GET or POST requests in the background and tracks each by an integer handle. Init
 * creates a request and returns its handle, and the Set methods fill in that request's input.
 * StartDownload marks the output in progress and queues an AsyncTask, which runs the
 * HttpURLConnection work on its own thread and waits at most the timeout for it. When the task
 * ends, onPostExecute on the main thread swaps in the result object, and callers poll the Get
 * methods by handle until GetState leaves IN_PROGRESS.
 */
package com.lannotro.ftt;

import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FTTHttpDownloadManager {

    @SuppressWarnings("FieldCanBeLocal")
    protected static final String LOG_TAG = "FTTHttpDownloadManager";

    /**
     * Requests are kept in creation order and are only ever added, by Init; nothing here removes
     * them.
     */
    private ArrayList<FTTHttpDownloadRequest> mHttpRequests = new ArrayList<>();
    /**
     * Handles come from this counter, so they run 0, 1, 2 and so on and are never reused.
     */
    private int miNextHandle = 0;


    /**
     * GetState hands callers the explicit number from getValue, so the numbers 0 to 5 are what
     * callers compare against.
     */
    public enum EHttpDownloadState
    {
        EHTTP_DOWNLOAD_STATE_NOT_STARTED(0),
        EHTTP_DOWNLOAD_STATE_IN_PROGRESS(1),
        EHTTP_DOWNLOAD_STATE_SUCCESS(2),
        EHTTP_DOWNLOAD_STATE_FAIL(3),
        EHTTP_DOWNLOAD_STATE_HTTP_ERROR(4),
        EHTTP_DOWNLOAD_STATE_REDIRECT(5);

        private final int mValue;
        EHttpDownloadState(int value)
        {
            mValue = value;
        }
        public final int getValue()
        {
            return mValue;
        }

    }


    /**
     * Each request pairs the input that the setters configure with the output that the Get methods
     * read, both found through its handle.
     */
    private class FTTHttpDownloadRequest
    {
        private int mHandle = 0;

        private FTTHttpDownloadRequestInput mRequestInput;
        private FTTHttpDownloadRequestOutput mRequestOutput;


        private class AsyncDownloadTask extends AsyncTask<Void, Void, FTTHttpDownloadRequestOutput> {

            /**
             * Set in the constructor, so subtracting it from the start time in doInBackground
             * gives how long the task waited in the executor queue.
             */
            long mTaskCreationTime = 0;
            /**
             * This is the request's own input object, not a copy, so the task and its thread read
             * whatever values it holds when they run.
             */
            final FTTHttpDownloadRequestInput mRequestInput;

            AsyncDownloadTask(FTTHttpDownloadRequestInput requestInput) {
                this.mRequestInput = requestInput;
                mTaskCreationTime = System.currentTimeMillis();
                Log.d(LOG_TAG, "Download task created");

            }


            @Override
            protected FTTHttpDownloadRequestOutput doInBackground(Void... params) {
                Log.d(LOG_TAG, "Download task begun");
                long downloadInit = System.currentTimeMillis();
                // The download thread
                AsyncDownloadThread downloadThread = new AsyncDownloadThread(mRequestInput);
                Thread thread = new Thread(downloadThread);
                thread.start();

                //Wait for the thread to join.
                try {
                    // The timeout is in seconds, so 30 becomes 30000 ms; join(0) waits with no
                    // limit, so a timeout of 0 never times out here.
                    thread.join(mRequestInput.mTimeout * 1000);
                } catch (InterruptedException ignored) {
                }


                // For example, a task created at 1000 ms that starts at 1200 ms and ends at 4200
                // ms logs queueDuration=200 and downloadDuration=3000.
                long downloadDuration = System.currentTimeMillis() - downloadInit;
                long queueDuration = downloadInit - mTaskCreationTime;
                // A thread still alive after join means the wait ran out or was interrupted; the
                // thread is left running and its output is discarded.
                if (thread.isAlive()) {
                    Log.d(LOG_TAG, "Download thread timed out. downloadDuration=" + Long.toString(downloadDuration) + ". queueDuration=" +  Long.toString(queueDuration));
                    //Thread is still running, must have timed out.
                    //Clear output data and send a timeout response;
                    FTTHttpDownloadRequestOutput timeoutResponse = new FTTHttpDownloadRequestOutput();
                    // Clear sets IN_PROGRESS, so the state must be overwritten after it.
                    timeoutResponse.Clear();
                    timeoutResponse.mState = EHttpDownloadState.EHTTP_DOWNLOAD_STATE_FAIL;
                    timeoutResponse.mError = "Thread Timeout";
                    return timeoutResponse;
                }
                Log.d(LOG_TAG, "Download thread completed. downloadDuration=" + Long.toString(downloadDuration) + ". queueDuration=" +  Long.toString(queueDuration));
                // GetRequestOutput locks the same monitor the thread wrote under, so this thread
                // sees its finished fields.
                return downloadThread.GetRequestOutput();
            }

            /**
             * Runs on the main thread and replaces the request's output object as a whole,
             * reaching the request through the weak reference stored in the input.
             */
            @Override
            protected void onPostExecute(FTTHttpDownloadRequestOutput requestOutput) {
                // Set the request output on the main thread
                mRequestInput.mDownloadRequest.get().mRequestOutput = requestOutput;
            }
        }

        /**
         * The output starts as NOT_STARTED and only becomes IN_PROGRESS once StartDownload clears
         * it.
         */
        FTTHttpDownloadRequest(int handle) {
            mRequestInput = new FTTHttpDownloadRequestInput();
            mRequestOutput = new FTTHttpDownloadRequestOutput();
            mHandle = handle;
        }

        public void StartDownload(String URL) {
            mRequestInput.mDownloadRequest = new WeakReference<FTTHttpDownloadRequest>(this);
            mRequestInput.mURL = URL;

            // Clearing sets IN_PROGRESS at once, so a caller polling GetState right after
            // StartDownload sees the download as running.
            mRequestOutput.Clear();

            // The thread pool executor lets several requests run in parallel instead of one after
            // another.
            new AsyncDownloadTask(mRequestInput).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }

        private class FTTHttpDownloadRequestInput {
            private WeakReference<FTTHttpDownloadRequest> mDownloadRequest = null;
            public String mURL = null;
            public boolean mFollowRedirects = false;
            /**
             * In seconds; it is used for the connect timeout, the read timeout and the join in
             * doInBackground.
             */
            public int mTimeout = 30;
            /**
             * A non-empty value turns the request into a POST and becomes its body.
             */
            public String mPOSTData = new String(); ///DO NOT SET TO NULL, just always leave it as an empty string.
            /**
             * Applied after the Accept-Encoding default, so a caller entry with the same key
             * replaces it.
             */
            public Map<String, String> mRequestProperties = new HashMap<>();

        }

        private class FTTHttpDownloadRequestOutput {
            public byte[] mData = null;
            public String mDate = null;
            public String mLocation = null;
            public int mResponseCode = 0;
            public String mError = null;
            /**
             * Taken from the Content-length header and left at 0 when the header is absent or not
             * a number, so it can differ from the actual data length.
             */
            public int mExpectedSize = 0;
            public EHttpDownloadState mState = EHttpDownloadState.EHTTP_DOWNLOAD_STATE_NOT_STARTED;

            public void Clear() {
                mData = null;
                mDate = null;
                mLocation = null;
                mResponseCode = 0;
                mError = null;
                mExpectedSize = 0;
                mState = EHttpDownloadState.EHTTP_DOWNLOAD_STATE_IN_PROGRESS;
            }

        }

        /**
         * Runs on a plain Thread and writes only its own output object, always under a lock on
         * itself.
         */
        private class AsyncDownloadThread implements Runnable {

            final FTTHttpDownloadRequestInput mRequestInput;
            /**
             * A separate object per thread, so a thread that timed out writes to an object nothing
             * reads any more.
             */
            FTTHttpDownloadRequestOutput mRequestOutput = new FTTHttpDownloadRequestOutput();


            public AsyncDownloadThread(FTTHttpDownloadRequestInput RequestInput) {
                this.mRequestInput = RequestInput;
            }


            @Override
            public void run() {

                InputStream inputStream = null;
                HttpURLConnection urlConnection = null;
                synchronized(this) {
                    mRequestOutput.Clear();
                    // Defaulting to FAIL means any path that ends without setting a state reports
                    // failure.
                    mRequestOutput.mState = EHttpDownloadState.EHTTP_DOWNLOAD_STATE_FAIL;
                }
                try {
                    // create a url object
                    URL url = new URL(mRequestInput.mURL);

                    // create a urlconnection object
                    urlConnection = (HttpURLConnection) url.openConnection();
                    urlConnection.setRequestProperty("Accept-Encoding", "identity");
                    urlConnection.setRequestMethod(!mRequestInput.mPOSTData.isEmpty() ? "POST" : "GET");
                    // Both take milliseconds, hence the factor of 1000.
                    urlConnection.setConnectTimeout(mRequestInput.mTimeout * 1000);
                    urlConnection.setReadTimeout(mRequestInput.mTimeout * 1000);
                    for (String key : mRequestInput.mRequestProperties.keySet()) {
                        urlConnection.setRequestProperty(key, mRequestInput.mRequestProperties.get(key));
                    }
                    if (!mRequestInput.mPOSTData.isEmpty()) {
                        // The length is the byte count of the body, not its character count.
                        urlConnection.setRequestProperty("Content-length", "" + mRequestInput.mPOSTData.getBytes().length);

                        urlConnection.setDoInput(true);
                        urlConnection.setDoOutput(true);
                        urlConnection.setUseCaches(false);

                        // Getting the output stream starts the request, so every header has to be
                        // set before this point.
                        OutputStream out = urlConnection.getOutputStream();
                        out.write(mRequestInput.mPOSTData.getBytes("UTF-8"));
                        out.close();

                    }
                    urlConnection.setInstanceFollowRedirects(mRequestInput.mFollowRedirects);
                    // This sends the request if nothing has sent it yet and blocks until the
                    // status line arrives.
                    final int responseCode = urlConnection.getResponseCode();
                    // Only 200 counts as success; 201, 204, or a 302 while redirects are off, all
                    // go to the HTTP error branch with their code kept.
                    if (responseCode != HttpURLConnection.HTTP_OK) {
                        // getErrorStream returns null when the server sent no error body, which
                        // the null check below allows for.
                        inputStream = urlConnection.getErrorStream();
                    } else { //Response OK
                        for (Map.Entry<String, List<String>> entry : urlConnection.getHeaderFields().entrySet()) {
                            Log.d(LOG_TAG, "Key : " + entry.getKey() + " ,Value : " + entry.getValue());
                        }
                        inputStream = new BufferedInputStream(urlConnection.getInputStream());
                        // read the response
                        byte[] buffer = new byte[4096];
                        int bytesRead = 0;
                        ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();

                        while ((bytesRead = inputStream.read(buffer)) != -1) {
                            byteBuffer.write(buffer, 0, bytesRead);
                        }
                        synchronized (this) {
                            mRequestOutput.mResponseCode = responseCode;
                            mRequestOutput.mDate = urlConnection.getHeaderField("Date");
                            mRequestOutput.mLocation = urlConnection.getHeaderField("Location");
                            // getHeaderFieldInt returns the default of 0 when the header is
                            // missing or cannot be parsed.
                            mRequestOutput.mExpectedSize = urlConnection.getHeaderFieldInt("Content-length", 0);
                            mRequestOutput.mData = byteBuffer.toByteArray();
                            mRequestOutput.mState = EHttpDownloadState.EHTTP_DOWNLOAD_STATE_SUCCESS;
                        }
                        Log.d(LOG_TAG, "Download completed successfully.");
                        // Returning from inside the try still runs the finally block, which closes
                        // the stream and disconnects.
                        return;
                    }

                    String errorString = "";

                    if (null != inputStream) {
                        StringBuilder stringBuilder = new StringBuilder();

                        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));

                        String line = null;

                        // readLine drops line endings, so a multi-line error body is joined with
                        // nothing between its lines.
                        while ((line = bufferedReader.readLine()) != null) {
                            stringBuilder.append(line);
                        }

                        bufferedReader.close();

                        errorString += stringBuilder.toString();
                    }
                    synchronized (this) {
                        mRequestOutput.mError = "";
                        // For example, a 404 with body Not Found gives "mResponseCode=404
                        // errorString=Not Found".
                        mRequestOutput.mError += "mResponseCode=" + Integer.toString(responseCode) + " ";
                        mRequestOutput.mError += "errorString=" + errorString;
                        mRequestOutput.mResponseCode = responseCode;
                        mRequestOutput.mState = EHttpDownloadState.EHTTP_DOWNLOAD_STATE_HTTP_ERROR;
                    }


                } catch (Exception e) {
                    // Reached for a malformed URL, connect or read timeouts and other I/O errors;
                    // the response code stays 0 unless an earlier step set it.
                    e.printStackTrace();
                    Log.d(LOG_TAG, "Exception thrown in Download Thread" + e.getMessage());
                    synchronized (this) {
                        mRequestOutput.mError = "Download Thread Exception:" + e.getMessage();
                        mRequestOutput.mState = EHttpDownloadState.EHTTP_DOWNLOAD_STATE_FAIL;
                    }
                } finally {
                    // Runs on every exit path, both the early success return and the exception
                    // path.
                    if (inputStream != null) {
                        try {
                            inputStream.close();
                        } catch (Exception e) {
                            e.printStackTrace();
                            Log.d(LOG_TAG, "Exception thrown closing inputStream in Download Thread" + e.getMessage());
                        }
                    }
                    if (urlConnection != null) {
                        urlConnection.disconnect();
                    }
                }
            }

            /**
             * Synchronized so the reading thread sees the fields written under the same lock in
             * run.
             */
            public synchronized FTTHttpDownloadRequestOutput GetRequestOutput() {
                return mRequestOutput;
            }

        }

    }


    public FTTHttpDownloadManager()
    {
        super();
    }


    /**
     * The first call returns 0 and leaves the counter at 1; the returned value is the one just
     * used.
     */
    public int Init() {
        FTTHttpDownloadRequest newRequest = new FTTHttpDownloadRequest(miNextHandle);
        mHttpRequests.add(newRequest);
        miNextHandle++;
        return miNextHandle - 1;
    }

    /**
     * A linear search that returns null for a handle no Init call produced.
     */
    FTTHttpDownloadRequest GetRequest(int requestHandle) {
        for (int i = 0, l = mHttpRequests.size(); i < l; i++) {
            FTTHttpDownloadRequest httpRequest = mHttpRequests.get(i);
            if (httpRequest.mHandle == requestHandle) {
                return httpRequest;
            }
        }
        return null;
    }

    /**
     * An unknown handle is ignored without any error.
     */
    public void StartDownload(int requestHandle, String URL) {
        FTTHttpDownloadRequest httpRequest = GetRequest(requestHandle);
        if (httpRequest != null) {
            httpRequest.StartDownload(URL);
        }
    }

    //Data Access Methods

    public String GetDate(int requestHandle) {
        // Each Get method reads whichever output object is current, so while a download runs it
        // sees the cleared fields, with null and 0.
        FTTHttpDownloadRequest httpRequest = GetRequest(requestHandle);
        if (httpRequest != null) {
            return httpRequest.mRequestOutput.mDate;
        }
        return null;
    }

    public String GetError(int requestHandle) {
        FTTHttpDownloadRequest httpRequest = GetRequest(requestHandle);
        if (httpRequest != null) {
            return httpRequest.mRequestOutput.mError;
        }
        return null;
    }

    public byte[] GetData(int requestHandle) {
        FTTHttpDownloadRequest httpRequest = GetRequest(requestHandle);
        if (httpRequest != null) {
            return httpRequest.mRequestOutput.mData;
        }
        return null;
    }

    public int GetDataSize(int requestHandle) {
        FTTHttpDownloadRequest httpRequest = GetRequest(requestHandle);
        // Returns 0 both for an unknown handle and when there is no data yet, as with an error or
        // a download still running.
        if (httpRequest != null && httpRequest.mRequestOutput.mData != null) {
            return httpRequest.mRequestOutput.mData.length;
        }
        return 0;
    }

    public int GetExpectedDataSize(int requestHandle) {
        FTTHttpDownloadRequest httpRequest = GetRequest(requestHandle);
        if (httpRequest != null) {
            return httpRequest.mRequestOutput.mExpectedSize;
        }
        return 0;
    }


    public int GetResponseCode(int requestHandle) {
        FTTHttpDownloadRequest httpRequest = GetRequest(requestHandle);
        if (httpRequest != null) {
            return httpRequest.mRequestOutput.mResponseCode;
        }
        return 0;
    }

    /**
     * An unknown handle reports 0, the same as a request that was never started.
     */
    public int GetState(int requestHandle) {
        FTTHttpDownloadRequest httpRequest = GetRequest(requestHandle);
        if (httpRequest != null) {
            return httpRequest.mRequestOutput.mState.getValue();
        }
        return EHttpDownloadState.EHTTP_DOWNLOAD_STATE_NOT_STARTED.getValue();
    }

    //Set Http data methods

    public void SetTimeout(int requestHandle, int timeoutSeconds) {
        // In seconds; the task and its thread read it when they run, so it has to be set before
        // StartDownload.
        FTTHttpDownloadRequest httpRequest = GetRequest(requestHandle);
        if (httpRequest != null) {
            httpRequest.mRequestInput.mTimeout = timeoutSeconds;
        }
    }

    public void SetFollowRedirects(int requestHandle, boolean followRedirects) {
        FTTHttpDownloadRequest httpRequest = GetRequest(requestHandle);
        if (httpRequest != null) {
            httpRequest.mRequestInput.mFollowRedirects = followRedirects;
        }
    }

    public void SetRequestProperty(int requestHandle, String key, String value) {
        FTTHttpDownloadRequest httpRequest = GetRequest(requestHandle);
        if (httpRequest != null) {
            // Putting the same key again replaces the earlier value.
            httpRequest.mRequestInput.mRequestProperties.put(key, value);
        }
    }

    public void SetPostData(int requestHandle, String postData) {
        FTTHttpDownloadRequest httpRequest = GetRequest(requestHandle);
        if (httpRequest != null) {
            // A non-empty string makes the next download a POST; an empty one switches it back to
            // GET.
            httpRequest.mRequestInput.mPOSTData = postData;
        }
    }

}
