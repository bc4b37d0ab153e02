package com.selsatia.interfaces;

import com.selsatia.model.DownloadLinkModel;

/**
 * <p>
 * This interface file is used to handle storage permission.
 * </p>
 */

public interface CheckPermissionsInterface {
    /**
     * Called to check storage permission first and then start the download described by the model.
     */
    void checkStoragePermissionAndDownload(DownloadLinkModel downloadLinkModel);
}
