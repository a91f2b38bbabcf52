/*
 * Top level of the saved ID-area JSON; for {} the datas list stays null.
 */
package com.Renrivo.android.slitte.data.model;

import java.util.List;

public class ChaynsIDAreaDatas {
    private List<ChaynsIDAreaData> datas;

    public List<ChaynsIDAreaData> getDatas() {
        return datas;
    }
}
