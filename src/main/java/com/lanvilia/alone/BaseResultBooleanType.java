/*
 * Supplies the BaseResult<Boolean> type that postPaySuccess passes to HttpUtil.post for the
 * paySuccess response.
 */
package com.lanvilia.alone;

import com.google.gson.reflect.TypeToken;
import com.velnelia.opalyer.antiaddictionkit.bean.BaseResult;

public final class BaseResultBooleanType extends TypeToken<BaseResult<Boolean>> {
    BaseResultBooleanType() {
    }
}
