package net.posprinter.posprinterface;

/**
 * Replaces the receipt printer vendor SDK (not served by any registry), written from
 * utils.PrintPlugin's calls, not from the vendor's code: each IMyBinder call answers once.
 */
public interface TaskCallback {
    void OnSucceed();

    void OnFailed();
}
