// Stand-in for Fetch 2's DownloadBlock; this download manager does not split files into blocks.
package com.tonyodev.fetch2core;

public interface DownloadBlock {
}
