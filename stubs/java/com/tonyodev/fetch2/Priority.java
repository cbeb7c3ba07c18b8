// Stand-in for Fetch 2's Priority; kept on the request, the queue is first in, first out.
package com.tonyodev.fetch2;

public enum Priority { HIGH }
