// Stand-in for the WeChat OpenSDK's request type: the client of WeChat's sign-in service is not
// rebuilt here.
package com.tencent.mm.opensdk.modelbase;

public abstract class BaseReq {
}
