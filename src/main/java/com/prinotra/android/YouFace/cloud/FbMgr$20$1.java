/*
 * Declares an empty package-private class with no members at all.
 */
package com.prinotra.android.YouFace.cloud;

class FbMgr$20$1
{
}
