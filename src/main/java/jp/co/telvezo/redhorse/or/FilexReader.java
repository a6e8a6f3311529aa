/*
 * Reads a local file in consecutive chunks, tracking a byte offset and the percentage read so far.
 * open must be called first to reset the offset and record the file size, and close resets all of
 * the state.
 */
package jp.co.telvezo.redhorse.or;

import java.io.File;
import java.io.FileInputStream;

import jp.co.telvezo.orcp1.common.Filex;

public class FilexReader extends Filex.Reader {

    private byte[] _buffer = null;
    private long _offset;
    private long _fileSize = 0;
    private int _progress = 0;

    public FilexReader(String filePath) {
        super(filePath);
    }

    @Override
    public long open() {
        _offset = 0;
        _fileSize = new File(mFilePath).length();
        return _fileSize;
    }

    @Override
    public byte[] read(int length) {
        FileInputStream fis = null;
        byte[] rb = null;
        try {
            // Each call reopens the file and skips to the offset; the buffer is always the
            // requested length, so a short final chunk keeps trailing zero bytes.
            _buffer = new byte[length];
            fis = new FileInputStream(mFilePath);
            fis.skip(_offset);
            fis.read(_buffer);

            // _offsetを要求サイズ分だけ進める
            _offset += length;
            // Progress is the offset as a rounded percentage of the size; e.g. reading 250 bytes
            // of a 1000-byte file gives 25.
            _progress = (int)Math.round(((double)_offset / (double)_fileSize) * 100);

            rb = _buffer;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (fis != null) {
                    fis.close();
                }
            } catch (Exception e1) {
                e1.printStackTrace();
                rb = null;
            }
        }
        // Null is returned after any read error or a failure to close the stream.
        return rb;
    }

    @Override
    public void close() {
        _offset = 0;
        _buffer = null;
        _fileSize = 0;
        _progress = 0;
    }

    public int getProgress() {
        return _progress;
    }

}
