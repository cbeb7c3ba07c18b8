// Stand-in for Fetch 2's NetworkType; kept on the request, downloads start on any network.
package com.tonyodev.fetch2;

public enum NetworkType { WIFI_ONLY }
