/*
 * Declares an empty public class with no fields or methods.
 */
package cytalix;

public class utils {

}
