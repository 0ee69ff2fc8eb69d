/*
 * Declares an empty public class that has no fields and no methods.
 */
package calnozo.m.sonostartv.mainfragment;

public class AdapterFactor {

}
