/*
 * Package-private ClientHook with no behavior, used where no other hook is supplied.
 */
package com.e.b.remote;

import com.e.b.hook.ClientHook;

class DefaultClientHook implements ClientHook {

}
