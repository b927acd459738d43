// Stand-in for the Facebook sign-in SDK: no such service here. Passed with each Graph answer; the
// callers read only the JSON object they are handed beside it.
package com.facebook;

public class GraphResponse {
}
