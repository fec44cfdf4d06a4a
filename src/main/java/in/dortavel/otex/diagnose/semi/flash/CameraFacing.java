/*
 * Names the two lenses a torch can be built for: front and back.
 */
package in.dortavel.otex.diagnose.semi.flash;

public enum CameraFacing {
    CAMERA_FRONT, CAMERA_BACK
}
