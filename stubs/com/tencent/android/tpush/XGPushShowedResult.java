// Stand-in for the Tencent XG push SDK shown result (served by no registry; the app reads nothing from it).
package com.tencent.android.tpush;

/**
 * Empty in this stub, unlike the XG SDK class, which carries the shown message's title, content
 * and custom content.
 */
public class XGPushShowedResult {
}
