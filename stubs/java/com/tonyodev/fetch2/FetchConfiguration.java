// Stand-in for Fetch 2's FetchConfiguration: how many downloads run at once and who does the HTTP.
package com.tonyodev.fetch2;

import android.content.Context;

import com.tonyodev.fetch2okhttp.OkHttpDownloader;

public class FetchConfiguration {
    final int limit;
    final OkHttpDownloader downloader;

    FetchConfiguration(int limit, OkHttpDownloader downloader) {
        this.limit = limit;
        this.downloader = downloader;
    }

    public static class Builder {
        private int limit = 1;
        /**
         * This stays null unless it is set, whereas Fetch 2 falls back to its own default
         * downloader.
         */
        private OkHttpDownloader downloader;

        public Builder(Context context) {
        }

        public Builder setDownloadConcurrentLimit(int limit) {
            this.limit = limit;
            return this;
        }

        public Builder setHttpDownloader(OkHttpDownloader downloader) {
            this.downloader = downloader;
            return this;
        }

        /**
         * This setting is ignored here.
         */
        public Builder enableRetryOnNetworkGain(boolean enabled) {
            return this;
        }

        /**
         * Logging is not implemented in this stub either.
         */
        public Builder enableLogging(boolean enabled) {
            return this;
        }

        public FetchConfiguration build() {
            return new FetchConfiguration(limit, downloader);
        }
    }
}
