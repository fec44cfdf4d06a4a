/*
 * Integer codes for four view kinds: permission, SIM check, internet, Bluetooth.
 */
package in.dortavel.otexlogistics.ui;

public interface PViewType {
  public static final int BLUETOOTH = 4;
  public static final int INTERNET = 3;
  public static final int PERMISSION = 1;
  public static final int SIM_CHECK = 2;
}
