package utils;

/**
 * The 433 MHz module reads and writes its serial port as KuLianVc01 does.
 */
public class KuLian433 extends KuLianVc01 {
}
