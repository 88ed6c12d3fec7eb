/*
 * Plans box regeneration for three box kinds, measured against the counts copied at construction.
 * plan returns four numbers. The first is a refill of 2 to 4 when fewer than half the initial
 * total remain. Then, per kind, 0 or 1 more when a kind that started with boxes has none left.
 * Nothing is planned before 30000 ms or within 5000 ms of lastDispatch, which plan never updates.
 */
package com.drarario.offline;

import java.util.function.IntSupplier;

final class NativeBoxRegeneration {
    static final int[] SPECIAL={14100,14105,14115},COMMON={14112,14110,14111,14113,14114,14120,14121,14122,14126};
    final int[]initial;final int total;int lastDispatch;
    NativeBoxRegeneration(int[]counts){initial=counts.clone();total=counts[0]+counts[1]+counts[2];}
    int[]plan(int sceneMS,int[]current,IntSupplier random){int[]result=new int[4];
        if(Integer.compareUnsigned(sceneMS,30000)<0||Integer.compareUnsigned(sceneMS-lastDispatch,5000)<0)return result;
        if((float)(current[0]+current[1]+current[2])/total<.5F)result[0]=2+Integer.remainderUnsigned(random.getAsInt(),3);
        for(int kind=0;kind<3;kind++)if(current[kind]==0&&initial[kind]>0)result[kind+1]=Integer.remainderUnsigned(random.getAsInt(),Math.min(2,initial[kind]));return result;}
}
