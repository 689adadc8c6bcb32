/*
 * Declares a class with no members, visible only inside its package.
 */
package org.n52.security.enforcement.chain;

class InterceptorContextHelper {

}
