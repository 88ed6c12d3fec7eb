/*
 * Drives roaming box creation. Nothing happens up to 60000 ms, then one attempt starts the cycle.
 * After that, another attempt follows once the active count has been zero for over 3000 ms. create
 * reports success, and update returns how many boxes were made.
 */
package com.drarario.offline;

import java.util.function.BooleanSupplier;

final class NativeBoxRoaming {
    boolean started; int emptySince=-1;
    int update(int sceneMS,int activeCount,BooleanSupplier create){
        if(activeCount<1&&emptySince==-1)emptySince=sceneMS;
        int created=0;
        if(!started){
            if(Integer.compareUnsigned(sceneMS,60000)<=0)return 0;if(create.getAsBoolean())created=1;started=true;emptySince=-1;}
        if(emptySince<=0||Integer.compareUnsigned(sceneMS-emptySince,3000)<=0)return created;if(create.getAsBoolean())created++;emptySince=-1;return created;}
}
