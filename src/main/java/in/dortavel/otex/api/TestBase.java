/*
 * Empty abstract base that the diagnostic report extends.
 */
package in.dortavel.otex.api;

public abstract class TestBase {

}
