package utils;

/**
 * The RS-485 module reads and writes its serial port as KuLianVc01 does.
 */
public class KuLian485 extends KuLianVc01 {
}
