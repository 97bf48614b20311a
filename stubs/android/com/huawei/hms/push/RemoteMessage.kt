// Stand-in for Huawei Push Kit's RemoteMessage (com.huawei.hms.push): a push message, of which the
// app reads nothing.
package com.huawei.hms.push

class RemoteMessage
