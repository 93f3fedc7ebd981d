/*
 * Package-private contract with a single subscribe operation taking an Account.
 */
package com.quatador.mobile.platform.phoenix.core;

/*package*/ interface INotificationManager {
    void subscribe(Account account);
}
