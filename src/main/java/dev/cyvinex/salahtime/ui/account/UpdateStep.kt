package dev.cyvinex.salahtime.ui.account

/** Steps of the update check, download and install flow. */
enum class UpdateStep {
    Idle,
    Checking,
    UpToDate,
    UpdateAvailable,
    /**
     * Comes before Downloading in the flow; install permission is needed before the download
     * starts.
     */
    NeedsPermission,
    Downloading,
    ReadyToInstall,
    Error,
}
