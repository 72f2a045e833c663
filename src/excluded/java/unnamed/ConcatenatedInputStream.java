package unnamed;

import java.io.IOException;
import java.io.InputStream;

/**
 * A stream which concatenates multiple streams.
 * 将多个流连接在一起的流。
 */
public final class ConcatenatedInputStream extends InputStream {
    public InputStream currentStream;
    /**
     * Once the first segment has been fetched, a null currentStream means all segments are used
     * up, and reads return -1 without touching the source.
     */
    public boolean awaitingFirstStream = true;
    public final ObjectStreamSource objects;

    public ConcatenatedInputStream(ObjectStreamSource sources) {
        objects = sources;
    }

    //获取下一个流对象
    public final ConcatStreamSegment nextStream() throws IOException {
        ObjectStreamSource objects = this.objects;
        // One tag byte precedes each object. A negative value means the source is exhausted.
        int tag = objects.input.read();
        StreamObject nextSource;
        if (tag < 0) {
            nextSource = null;
        } else {
            nextSource = objects.readObject(tag);
        }
        if (nextSource == null) {
            return null;
        }

        if (nextSource instanceof ConcatStreamSegment) {
            return (ConcatStreamSegment) nextSource;
        }

        // Any other object type is reported. If reporting returns, it ends the stream like end of
        // input.
        ErrorUtils.report(nextSource.getClass(), "unknown object encountered: ");
        return null;
    }

    /**
     * 依次读取各个小流，首尾拼接成一个流。
     * @param b the buffer into which the data is read. 读取数据存放
     * @param off The start offset in array b at which the data is written. 偏移
     * @param len the maximum number of bytes to read. 最大读取数据的数目
     */
    @Override
    public final int read(byte[] b, int off, int len) throws IOException {
        if (null == currentStream) {
            // 第一个流取过之后不再重新开始
            if (!awaitingFirstStream) {
                return -1;
            }
            ConcatStreamSegment concatStreamSegment = nextStream();
            if (null == concatStreamSegment) {
                return -1;
            }
            // 获取到新的流之后，更新状态并设置当前的流。
            awaitingFirstStream = false;
            currentStream = concatStreamSegment.getOctetStream();
        }

        // The loop keeps reading until len bytes are filled or every segment is exhausted. With
        // len 0 it returns 0 after the first read.
        int totalRead = 0;
        while (true) {
            int bytesRead = currentStream.read(b, off + totalRead, len - totalRead);

            // 当前流读完，则读取下一个流对象
            if (bytesRead < 0) {
                ConcatStreamSegment concatStreamSegment = nextStream();
                // 下一个对象为null, 表示读取完
                if (null == concatStreamSegment) {
                    currentStream = null;
                    // -1 is returned only when this call read nothing. Otherwise the partial count
                    // is returned, and the next call returns -1.
                    return totalRead < 1 ? -1 : totalRead;
                }
                currentStream = concatStreamSegment.getOctetStream();
                // One call can span segments: with len 10 and 4 bytes left in this segment, it
                // reads 4 here and up to 6 from the next.
                continue;
            }

            // 累加读取的总数量，等于最大读取的长度时直接返回，
            // 否则重复上面读取的过程
            totalRead += bytesRead;

            if (totalRead == len) {
                return totalRead;
            }
        }
    }

    /**
     * Reads the next byte of data from this stream, if there is one to read, returning -1 if not.
     * 如果有下一个字节可读，则从流中读取这个字节，否则返回-1。
     */
    @Override
    public final int read() throws IOException {
        if (null == currentStream) {
            if (!awaitingFirstStream) {
                return -1;
            }

            ConcatStreamSegment nextSegment = nextStream();
            if (null == nextSegment) {
                return -1;
            }

            awaitingFirstStream = false;
            currentStream = nextSegment.getOctetStream();
        }

        while (true) {
            int ret = currentStream.read();

            // 当前流读完，则读取下一个流
            // 但是如果下一个流为null, 表示读取完
            if (ret < 0) {
                ConcatStreamSegment segment = nextStream();
                if (null == segment) {
                    currentStream = null;
                    return -1;
                }
                // 切换到下一个流继续读取
                currentStream = segment.getOctetStream();
                continue;
            }

            return ret;
        }
    }
}
