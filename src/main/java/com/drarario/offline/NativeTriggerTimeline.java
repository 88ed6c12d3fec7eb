/*
 * Fires count events spaced interval apart from delay, at most once per step call, then returns -1
 * once after duration passes; otherwise 0.
 */
package com.drarario.offline;

final class NativeTriggerTimeline {
  final long duration, delay, interval; final int count; long elapsed, next; int fired; boolean ended;
  /**
   * Integer division: 1000 ms over 3 triggers gives 333.
   */
  NativeTriggerTimeline(long durationMS,long delayMS,int trigger){if(durationMS<0||delayMS<0||trigger<0)throw new IllegalArgumentException("Negative original trigger timing");duration=durationMS;delay=delayMS;count=Math.max(1,trigger);interval=duration/count;}
  int step(long deltaMS,boolean alive){if(ended||!alive)return 0; if(deltaMS<0)throw new IllegalArgumentException("Negative scene tick"); elapsed+=deltaMS; if(fired<count&&elapsed>=delay+next){ fired++; next+=interval; return 1;} if(fired>=count&&elapsed>duration){ended=true;return -1;}return 0;}
}
