// Stand-in for the SDK's native file transfer channel. Not the real SDK: transfers run in process
// on the engine thread. Files the operator pushes are written through the app's Writer; files the
// app queues and commits are read through its Reader into the operator's folder, where the
// operator side (ore1.host.Operator) finds them. The nested contracts are the SDK's.
package jp.co.telvezo.orcp1.common;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import jp.co.telvezo.orkit.ORCoreEngine;

public class Filex {

    public interface IBuilder {
        ICallback getCallback();
        IReaderWriterFactory getFactory();
        Param getParam();
    }

    public interface ICallback {
        void onCreate(Filex filex);
        void onDestroy(Filex filex);
        void onRecvStateChanged(Filex filex, int id, int state);
        void onSendStateChanged(Filex filex, int id, int state);
        void onRecvFileInfos(Filex filex, Info[] infos);
    }

    public interface IReaderWriterFactory {
        String extractFileNameForPeer(String path);
        Writer createWriter(String fileName, long length);
        Reader createReader(String path);
    }

    public static class Info {
        public final String fileName;
        public final long length;

        public Info(String fileName, long length) {
            this.fileName = fileName;
            this.length = length;
        }
    }

    public static class Param {
        public int chunkSize = 16 * 1024;
    }

    public static abstract class Reader {
        protected final String mFilePath;

        public Reader(String filePath) {
            mFilePath = filePath;
        }

        public abstract long open();
        public abstract byte[] read(int length);
        public abstract void close();
    }

    public static abstract class Writer {
        protected final String mFileName;
        protected final long mLength;

        public Writer(String fileName, long length) {
            mFileName = fileName;
            mLength = length;
        }

        public abstract void abort();
        public abstract int write(byte[] data);
        public abstract void close();
    }

    public static final int OPERATION_PUSH = 0;
    public static final int OPERATION_COMMIT = 2;

    /** A file is offered; acceptReceiving() takes it. */
    public static final int STATE_OFFERED = 1;
    public static final int STATE_TRANSFERRING = 2;
    public static final int STATE_DONE = 8;
    public static final int STATE_FAILED = 9;

    private final Param mParam;
    private final IReaderWriterFactory mFactory;
    private final ICallback mCallback;
    private final ORCoreEngine mEngine;
    private final File mPeerDir;
    private final List<File> mPeerFiles;
    private final List<String> mQueue = new ArrayList<String>();
    private boolean mSending = false;
    private boolean mOpen = true;
    private int mLastId = 0;
    private int mOfferId = 0;
    private String mOfferName = null;
    private byte[] mOfferData = null;

    /** Files the app sends are written to peerDir and listed in peerFiles. */
    public Filex(Param param, IReaderWriterFactory factory, ICallback callback,
                 ORCoreEngine engine, File peerDir, List<File> peerFiles) {
        mParam = param != null ? param : new Param();
        mFactory = factory;
        mCallback = callback;
        mEngine = engine;
        mPeerDir = peerDir;
        mPeerFiles = peerFiles;
    }

    public synchronized boolean canOperate(int operation) {
        if (!mOpen || mSending) {
            return false;
        }
        if (operation == OPERATION_PUSH) {
            return true;
        }
        return operation == OPERATION_COMMIT && !mQueue.isEmpty();
    }

    public synchronized boolean queuePush(String path) {
        if (!canOperate(OPERATION_PUSH) || path == null || !new File(path).isFile()) {
            return false;
        }
        mQueue.add(path);
        return true;
    }

    public synchronized boolean queueCommit() {
        if (!canOperate(OPERATION_COMMIT)) {
            return false;
        }
        mSending = true;
        final List<String> paths = new ArrayList<String>(mQueue);
        mQueue.clear();
        mEngine.post(new Runnable() {
            @Override
            public void run() {
                for (String path : paths) {
                    send(path);
                }
                synchronized (Filex.this) {
                    mSending = false;
                }
            }
        });
        return true;
    }

    public synchronized boolean acceptReceiving() {
        if (!mOpen || mOfferData == null) {
            return false;
        }
        final int id = mOfferId;
        final String name = mOfferName;
        final byte[] data = mOfferData;
        mOfferData = null;
        mEngine.post(new Runnable() {
            @Override
            public void run() {
                receive(id, name, data);
            }
        });
        return true;
    }

    /** The operator offers a file; engine thread. */
    public void offer(String fileName, byte[] data) {
        final int id;
        synchronized (this) {
            if (!mOpen) {
                return;
            }
            id = ++mLastId;
            mOfferId = id;
            mOfferName = fileName;
            mOfferData = data;
        }
        mCallback.onRecvFileInfos(this, new Info[] { new Info(fileName, data.length) });
        mCallback.onRecvStateChanged(this, id, STATE_OFFERED);
    }

    public synchronized void close() {
        mOpen = false;
        mQueue.clear();
        mOfferData = null;
    }

    private void receive(int id, String name, byte[] data) {
        final Writer writer = mFactory.createWriter(name, data.length);
        if (writer == null) {
            mCallback.onRecvStateChanged(this, id, STATE_FAILED);
            return;
        }
        mCallback.onRecvStateChanged(this, id, STATE_TRANSFERRING);
        for (int offset = 0; offset < data.length; offset += mParam.chunkSize) {
            final int end = Math.min(data.length, offset + mParam.chunkSize);
            final byte[] chunk = new byte[end - offset];
            System.arraycopy(data, offset, chunk, 0, chunk.length);
            if (writer.write(chunk) != chunk.length) {
                writer.abort();
                mCallback.onRecvStateChanged(this, id, STATE_FAILED);
                return;
            }
        }
        writer.close();
        mCallback.onRecvStateChanged(this, id, STATE_DONE);
    }

    private void send(String path) {
        final int id;
        synchronized (this) {
            id = ++mLastId;
        }
        final Reader reader = mFactory.createReader(path);
        if (reader == null) {
            mCallback.onSendStateChanged(this, id, STATE_FAILED);
            return;
        }
        mCallback.onSendStateChanged(this, id, STATE_TRANSFERRING);
        final long length = reader.open();
        final File out = new File(mPeerDir, new File(mFactory.extractFileNameForPeer(path)).getName());
        boolean ok = true;
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(out);
            for (long done = 0; done < length; ) {
                final int want = (int) Math.min(mParam.chunkSize, length - done);
                final byte[] chunk = reader.read(want);
                if (chunk == null || chunk.length == 0) {
                    ok = false;
                    break;
                }
                final int got = Math.min(want, chunk.length);
                fos.write(chunk, 0, got);
                done += got;
            }
        } catch (IOException e) {
            ok = false;
        } finally {
            try {
                if (fos != null) {
                    fos.close();
                }
            } catch (IOException e) {
                ok = false;
            }
            reader.close();
        }
        if (ok) {
            synchronized (mPeerFiles) {
                mPeerFiles.add(out);
            }
        } else {
            out.delete();
        }
        mCallback.onSendStateChanged(this, id, ok ? STATE_DONE : STATE_FAILED);
    }
}
