/*
 * Models one of four corner launchers that fire scene bombs. The constructor takes its cell from
 * CELLS and enables it only when that cell holds a launcher tile. When enabled, fire uses the
 * parity of sceneMS to choose between the two DIRECTIONS entries, one to launch and one to block.
 * It records the blocker cell and adds a bomb with range 7 and fuse 1.05 to the battle.
 */
package com.drarario.offline;

final class NativeBoxLauncher {
    static final int[][] CELLS={{0,0},{14,0},{0,12},{14,12}}, DIRECTIONS={{3,0},{2,3},{0,1},{1,2}};
    final int index,x,y;final boolean enabled;int direction,blockerX,blockerY,shots,lastShotMS;boolean hasBlocker;
    NativeBoxLauncher(int index,Battle battle){this.index=index;int[]cell=CELLS[index];x=cell[0];y=cell[1];int tile=x<battle.cols&&y<battle.rows?battle.occupied[y][x]:0;
        // Launcher tiles occupy the scene table range 14116..14119
        enabled=tile>=14116&&tile<=14119;direction=DIRECTIONS[index][0];}
    Battle.Bomb fire(Battle battle,int sceneMS,int slot){if(!enabled)return null;int launch=DIRECTIONS[index][sceneMS&1],block=DIRECTIONS[index][1-(sceneMS&1)];
        // Offsets by direction: 0 means x+1, 1 means y-1, 2 means x-1 and 3 means y+1.
        blockerX=x+new int[]{1,0,-1,0}[block];blockerY=y+new int[]{0,-1,0,1}[block];hasBlocker=true;
        Battle.Bomb bomb=new Battle.Bomb(x,y,battle.actors[slot]);bomb.placedMS=sceneMS;bomb.owner=slot;
        bomb.range=NativeBombRange.arm(8);bomb.fuse=1.05F;bomb.exitMask=0;bomb.sceneLauncher=true;direction=launch;
        lastShotMS=sceneMS;shots++;battle.bombs.add(bomb);return bomb;}
}
