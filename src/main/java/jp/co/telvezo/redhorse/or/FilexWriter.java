/*
 * Writes a file chunk by chunk, opening it again for every chunk. The first write after
 * construction or close truncates the file, and later writes append to it.
 */
package jp.co.telvezo.redhorse.or;

import java.io.FileOutputStream;
import java.io.IOException;

import jp.co.telvezo.orcp1.common.Filex;

public class FilexWriter extends Filex.Writer {

    /**
     * Starts at 0 whatever offset is passed to the constructor, which reaches only the superclass.
     */
    private long _offset = 0;

    public FilexWriter(String FileName, long offset) {
        super(FileName, offset);
    }

    @Override
    public void abort() {
        close();
    }

    @Override
    public int write(byte[] data) {
        FileOutputStream fos = null;
        int len = 0;
        try {
            // _offsetが0より大きい場合は追記
            boolean isAppend = _offset > 0;

            fos = new FileOutputStream(mFileName, isAppend);
            fos.write(data);

            _offset += data.length;

            // 書き込み成功時のみ書き込んだバイト数を返す
            len = data.length;

        } catch (IOException e) {
            // エラーの場合は書き込んだ場合の処理を行わない
        } finally {
            try {
                if (fos != null) {
                    fos.close();
                }
            } catch (IOException e) {
                // クローズの失敗は無視する
            }
        }
        // The chunk length on success, 0 when opening or writing fails; a failed close does not
        // change it.
        return len;
    }

    @Override
    public void close() {
        _offset = 0;
    }
}
