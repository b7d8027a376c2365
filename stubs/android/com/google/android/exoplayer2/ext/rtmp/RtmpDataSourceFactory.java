// Stand-in for ExoPlayer's RTMP extension factory (not served by any registry): its sources fail to open, so RTMP items take the error path.
package com.google.android.exoplayer2.ext.rtmp;

import android.net.Uri;

import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.TransferListener;

import java.io.IOException;

public final class RtmpDataSourceFactory implements DataSource.Factory {
    @Override
    public DataSource createDataSource() {
        return new DataSource() {
            @Override
            public void addTransferListener(TransferListener transferListener) {}

            @Override
            public long open(DataSpec dataSpec) throws IOException {
                // Every open fails here, unlike the real factory's source, which connects to the
                // RTMP stream.
                throw new IOException("RTMP is not available in this build");
            }

            @Override
            public int read(byte[] buffer, int offset, int length) throws IOException {
                throw new IOException("RTMP is not available in this build");
            }

            @Override
            public Uri getUri() {
                return null;
            }

            @Override
            public void close() {}
        };
    }
}
