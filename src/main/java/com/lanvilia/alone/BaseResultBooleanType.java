/*
 * Supplies the BaseResult<Boolean> type that postPaySuccess passes to HttpClient.post for the
 * paySuccess response.
 */
package com.lanvilia.alone;

import com.f.d.z.a_2;
import com.velnelia.opalyer.antiaddictionkit.bean.BaseResult;

public final class BaseResultBooleanType extends a_2<BaseResult<Boolean>> {
    BaseResultBooleanType() {
    }
}
