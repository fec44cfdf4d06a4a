/*
 * Declares no constants or methods; implementing it adds nothing.
 */
package in.dortavel.udid_core.otp;

public interface AppConstants {
}
