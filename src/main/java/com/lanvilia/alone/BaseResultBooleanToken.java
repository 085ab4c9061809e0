/*
 * Gson type token that keeps the generic BaseResult<Boolean> type for checkBuyStatus's response.
 */
package com.lanvilia.alone;

import com.google.gson.reflect.TypeToken;
import com.velnelia.opalyer.antiaddictionkit.bean.BaseResult;

public final class BaseResultBooleanToken extends TypeToken<BaseResult<Boolean>> {
    BaseResultBooleanToken() {
    }
}
