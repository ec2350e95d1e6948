package net.posprinter.posprinterface;

/**
 * Replaces the receipt printer vendor SDK (not served by any registry), written from
 * utils.PrintPlugin's calls, not from the vendor's code: the binder of PosprinterService, which
 * holds one printer connection.
 */
public interface IMyBinder {
    void ConnectBtPort(String address, TaskCallback callback);

    void ConnectNetPort(String address, int port, TaskCallback callback);

    void CheckLinkedState(TaskCallback callback);

    /** Succeeds when the printer sends something back within timeout milliseconds. */
    void Acceptdatafromprinter(TaskCallback callback, int timeout);

    void DisconnetNetPort(TaskCallback callback);

    void DisconnectCurrentPort(TaskCallback callback);

    void WriteSendData(TaskCallback callback, ProcessData processData);
}
