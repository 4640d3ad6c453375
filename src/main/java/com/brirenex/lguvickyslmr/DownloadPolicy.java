/*
 * Returns true in every case, so it never refuses a download or delete.
 */
package com.brirenex.lguvickyslmr;

/**
 * Says whether downloads and deletes may run now.
 */
public class DownloadPolicy
{
    static boolean isAllowed()
    {
        return true;
    }
}
