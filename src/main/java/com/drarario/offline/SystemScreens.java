/*
 * Draws the shop, bag, crafting, pet and forge screens over the shared OfflineSystems data and
 * handles taps on them, with the current screen chosen by the screen field. open resets paging and
 * filters, then calls refresh, which rebuilds visible for the current screen and category; draw
 * and touch both read entries through visible, item, page and selection. Drawing and touch use one
 * 800×600 layout scaled by 1.2 and centred in a 960-wide band, so touch maps coordinates back
 * before hit testing. State-changing actions snapshot the world, apply the change and restore the
 * snapshot if persistWorld fails. All helpers draw with one Paint and set its colour, size or
 * style before use.
 */
package com.drarario.offline;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.Objects;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONObject;

final class SystemScreens {
    final GameActivity.GameView game;
    final OfflineSystems data;
    final ResourceArt art;
    /**
     * screen indexes the titles array: 0 shop, 1 bag, 2 crafting, 3 pets, 4 forge. selection is a
     * global index into visible, not relative to page. categoryPage pages the category bar in
     * groups of 5, and an empty category means no filter.
     */
    int screen=0, page=0, selection=0, categoryPage=0;
    String category="";
    /**
     * Holds shop ids on screen 0, inventory item ids on screens 1 and 4, recipe indices on screen
     * 2 and pet indices on screen 3, so its meaning depends on screen.
     */
    final ArrayList<Integer> visible=new ArrayList<>();
    final Paint paint=new Paint(Paint.ANTI_ALIAS_FLAG);

    SystemScreens(GameActivity.GameView game, OfflineSystems data, ResourceArt art) {
        this.game=game; this.data=data; this.art=art;
    }

    /**
     * Resets every paging and filter field before refresh so a screen never opens with another
     * screen's category or page, then switches the game into mode 2 and drops any touches in
     * progress.
     */
    void open(int kind) {
        screen=kind; categoryPage=0; selection=0; page=0; category=""; refresh(); game.mode=2; game.releaseTouches(); game.invalidate();
    }

    void refresh() {
        visible.clear();
        if (screen==0) for (JSONObject o:data.shop.values()) { if (!category.isEmpty()&&!category.equals(o.optString("category"))) continue; visible.add(o.optInt("id")); }
        else if (screen==1) for (int id:data.inventory.keySet()) { JSONObject o=data.items.get(id); if (o!=null&&(category.isEmpty()||category.equals(o.optString("category")))) visible.add(id); }
        else if (screen==2) for (int i=0;i<data.recipes.size();i++) { if (category.isEmpty()||category.equals(data.items.getOrDefault(data.recipes.get(i).optInt("product_item_id"),new JSONObject()).optString("category"))) visible.add(i); }
        else if (screen==3) for (int i=0;i<data.pets.size();i++) visible.add(i);
        else for (int item:data.inventory.keySet()) if (data.forge.supports(item)&&(category.isEmpty()||category.equals(data.items.getOrDefault(item,new JSONObject()).optString("category")))) visible.add(item);
        // Pulls page back when it is past the end. For example, 20 entries on page 2 give 32 ≥ 20,
        // so page becomes 19/16 = 1. An empty list gives page 0, because -1/16 is 0 in Java.
        if (page*16>=visible.size()) page=Math.max(0,(visible.size()-1)/16);
        // Keeps selection within 0..size-1, or 0 when the list is empty; it may still point at an
        // entry on a different page from page.
        selection=Math.min(Math.max(0,selection),Math.max(0,visible.size()-1));
    }

    void draw(Canvas canvas) {
        // Scaling by 1.2 turns the 800×600 design into 960×720, and the translation centres that
        // 960 width in logicalWidth; touch reverses both steps.
        canvas.save(); canvas.translate((game.logicalWidth-960)/2f,0); canvas.scale(1.2f,1.2f);
        art.fit(canvas,"object/ui/bg/bg_shop.img",0,0,800,600,0);
        String[] titles={"商 城","背 包","合 成","宠 物","锻 造"};
        text(canvas,titles[screen],26,29,24,0xffffffff,true); text(canvas,"单机角色",438,29,14,0xffffffff,false);
        // Sugar is right-aligned at x 775, with an infinity mark appended when unlimitedSugar is
        // set.
        text(canvas,Long.toString(data.sugar)+(data.unlimitedSugar?" ∞":""),775,41,16,0xffffee99,true,Paint.Align.RIGHT);
        if (screen==0||screen==1) {
            // categoryKeys always starts with the "all" key, so size is at least 1 and the clamp
            // cannot go negative; 7 keys allow categoryPage 0 or 1.
            ArrayList<String> keys=categoryKeys(); categoryPage=Math.min(categoryPage,(keys.size()-1)/5);
            OriginalUi.button(art,canvas,18,46,26,28,"‹",paint); OriginalUi.button(art,canvas,388,46,26,28,"›",paint);
            for (int i=0;i<5;i++) { int index=categoryPage*5+i; if (index>=keys.size()) break; String key=keys.get(index); float bx=48+i*68; OriginalUi.button(art,canvas,bx,46,64,28,categoryName(key),paint); if (category.equals(key)) { paint.setColor(0xffffd34e); canvas.drawRect(bx+4,72,bx+60,75,paint); } }
        }
        for (int i=0;i<16;i++) {
            // Lays out 4 columns 99 apart and 4 rows 111 apart. Because index is global, the
            // highlight compares it with selection directly.
            int index=page*16+i; float cx=20+(i%4)*99, cy=80+(i/4)*111, w=91, h=102;
            panel(canvas,cx,cy,w,h,index==selection?0xffffe496:0xffd8f5ff,index==selection?0xffed9a29:0xff79b4cf);
            // Empty cells still get their panel, so the grid always shows 16 frames.
            if (index>=visible.size()) continue; JSONObject o=item(index); if (o==null) continue;
            String path=screen==3?game.characterArt.petPath(o,"stand"):data.iconPath(o,art);
            art.fit(canvas,path,cx+14,cy+7,63,60,(int)(game.decorativeTime*6));
            label(canvas,o.optString("name"),cx+5,cy+76,81,12,0xff195477);
            // The subtitle depends on the screen: the price, the owned count, a fixed recipe
            // label, the pet level, or the forge description.
            String sub=screen==0?priceLabel(o):screen==1?"数量 "+data.count(o.optInt("id")):screen==2?"原版配方":screen==3?"Lv."+data.petLevel(o):data.forge.describe(o.optInt("id"));
            text(canvas,sub,cx+5,cy+95,11,0xff47748d,false);
        }
        button(canvas,23,541,82,37,"上一页"); button(canvas,318,541,82,37,"下一页");
        // The page count rounds up, so 17 entries give 2 pages and an empty list still shows 1 /
        // 1.
        text(canvas,(page+1)+" / "+Math.max(1,(visible.size()+15)/16),182,567,15,0xff225d7a,true);
        button(canvas,440,50,160,36,screen==3?"宠物更名":screen!=0&&screen!=1?"分类筛选":"分类："+categoryName(category));
        button(canvas,626,50,160,36,"返回大厅");

        // item can still return null when a shop or catalogue lookup misses, and that case falls
        // through to the empty-screen message.
        JSONObject selected=visible.isEmpty()?null:item(selection);
        if (selected!=null) {
            if (screen==3) art.fit(canvas,game.characterArt.petPath(selected,"stand"),442,99,101,101,(int)(game.decorativeTime*6));
            else if ((screen==1||screen==4)&&data.wearable(selected)) game.characterArt.portrait(canvas,Battle.ROLE_IDS[game.chosen],(int)(game.decorativeTime*4),493,196,1f);
            else art.fit(canvas,data.iconPath(selected,art),442,99,101,101,(int)(game.decorativeTime*6));
            panel(canvas,548,92,235,31,0xffd6effb,0xff88b2d2);
            label(canvas,selected.optString("name"),554,114,222,16,0xff245c7c);
            wrap(canvas,selected.optString("description"),552,140,224,13,4);
            if (screen==2) {
                // On screen 2, visible holds recipe indices, so the recipe is read directly;
                // item() would return the product instead.
                JSONObject recipe=data.recipes.get(visible.get(selection));
                StringBuilder b=new StringBuilder("配方书："+(data.count(recipe.optInt("book_item_id"))>0?"已拥有":"未拥有")+(data.learnedRecipes.contains(recipe.optInt("book_item_id"))?" · 已学习":" · 未学习"));
                JSONArray materials=recipe.optJSONArray("materials");
                for (int i=0;i<materials.length();i++) {
                    JSONObject material=materials.optJSONObject(i);
                    b.append('\n').append(data.name(material.optInt("item_id"))).append("  ").append(data.count(material.optInt("item_id"))).append('/').append(material.optInt("quantity"));
                }
                wrap(canvas,b.toString(),444,290,336,15,10);
            } else if (screen==3) {
                JSONObject pet=data.pets.get(visible.get(selection));
                wrap(canvas,"等级："+data.petLevel(pet)+"    宠物栏 "+data.pets.size()+" / "+data.petCapacity()+"\n成长值："+pet.optInt("experience")+"\n体力："+pet.optInt("stamina")+" / 1000\n心情："+pet.optInt("mood")+" / 100\n"+data.petSkills(pet),444,279,330,15,12);
            } else if (screen==4) {
                wrap(canvas,data.forge.describe(selected.optInt("id"))+"\n\n锻造消耗 1 颗水晶，失败时保留原装扮与光效。\n分离：消耗 50 颗璀璨宝石，只移除颜色。\n还原：消耗 25 颗璀璨宝石，移除光效与颜色。",444,285,330,15,11);
            } else drawBag(canvas);
            // On screen 3, activePet is compared with the pet index stored in visible, which
            // toggles the button between resting and deploying.
            if (screen==4) { button(canvas,443,540,106,40,"锻造"); button(canvas,558,540,106,40,"分离颜色"); button(canvas,674,540,110,40,"还原"); }
            else button(canvas,443,540,341,40,screen==0?"购买 · "+priceLabel(selected):screen==1?inventoryAction(selected):screen==2?"合成这件物品":data.activePet==visible.get(selection)?"让宠物休息":"设为出战宠物");
        } else wrap(canvas,screen==1?"背包还没有物品。\n可在商城购买，或从对战和探险获得。":screen==3?"尚未领养宠物。\n在背包中使用宠物卡后，宠物会出现在这里。":screen==4?"背包中没有可锻造的装扮。\n原版支持部分帽子、服饰、翅膀和糖泡。":"此分类没有物品。",445,300,334,18,8);
        canvas.restore();
    }

    /**
     * Turns a position in visible into its JSON entry according to screen, returning null outside
     * the list.
     */
    JSONObject item(int index) {
        if (index<0||index>=visible.size()) return null;
        int id=visible.get(index);
        if (screen==0) return data.shop.get(id);
        if (screen==1||screen==4) return data.items.get(id);
        // When the recipe's product is missing from items, the recipe object itself is returned,
        // so its own name and description are shown.
        if (screen==2) { JSONObject recipe=data.recipes.get(id); JSONObject product=data.items.get(recipe.optInt("product_item_id")); return product!=null?product:recipe; }
        return data.pets.get(id);
    }
    /**
     * Shows the first 15 inventory entries in a 5×3 grid, independent of selection. An id missing
     * from items leaves a blank slot but still uses a position.
     */
    void drawBag(Canvas canvas) {
        int i=0; for (int id:data.inventory.keySet()) { if (i>=15) break; float x=444+(i%5)*69,y=286+(i/5)*69; JSONObject o=data.items.get(id); if (o!=null) { art.fit(canvas,data.iconPath(o,art),x+7,y+5,49,49,0); text(canvas,"×"+data.count(id),x+3,y+61,11,0xffffffff,false); } i++; }
    }
    String priceLabel(JSONObject o) { JSONObject price=o.optJSONObject("price"); return price==null?"价格待核对":price.optInt("sugar")+" 糖币"; }
    /**
     * Wearability is checked before category, and a recipe book is recognised by scanning recipes
     * for a matching book_item_id. The first four checks follow the same order as the action
     * dispatch in touch.
     */
    String inventoryAction(JSONObject o) {
        String cat=o.optString("category");
        if (data.wearable(o)) return Objects.equals(data.equipment.get(cat),o.optInt("id"))?"卸下这件装扮":"装备这件装扮";
        if (cat.equals("petcard")) return "使用宠物卡";
        if (cat.equals("food")) return "喂给出战宠物";
        if (cat.equals("skill")) return "让出战宠物学习技能";
        for (JSONObject recipe:data.recipes) if (recipe.optInt("book_item_id")==o.optInt("id")) return "学习这本配方书";
        return "查看物品";
    }
    boolean touch(float x,float y) {
        // Inverts the draw transform. For example, with logicalWidth 1200 the offset is 120, so a
        // raw x of 240 maps to 100.
        x=(x-(game.logicalWidth-960)/2f)/1.2f; y=y/1.2f;
        // The hit band is 31 tall, against the drawn 28. The arrows wrap: 12 keys make (12+4)/5 =
        // 3 pages, and going back from page 0 uses floorMod(-1,3) = 2.
        if ((screen==0||screen==1)&&y>=46&&y<=77) { ArrayList<String> keys=categoryKeys(); if (hit(x,y,18,46,26,31)) { categoryPage=Math.floorMod(categoryPage-1,(keys.size()+4)/5); game.invalidate(); return true; } if (hit(x,y,388,46,26,31)) { categoryPage=(categoryPage+1)%((keys.size()+4)/5); game.invalidate(); return true; } for (int i=0;i<5;i++) if (hit(x,y,48+i*68,46,64,31)&&categoryPage*5+i<keys.size()) { selectCategory(keys.get(categoryPage*5+i)); return true; } }
        if (hit(x,y,626,50,160,36)) { game.mode=0; game.invalidate(); return true; }
        if (hit(x,y,440,50,160,36)) { if (screen==3) renamePet(); else chooseCategory(); return true; }
        // Turning a page moves selection to the first slot of the new page, so the detail pane
        // follows the visible grid.
        if (hit(x,y,23,541,82,37)) { page=Math.max(0,page-1); selection=page*16; game.invalidate(); return true; }
        // Next page stops at the last page, (size-1)/16, and an empty list stays on page 0.
        if (hit(x,y,318,541,82,37)) { page=Math.min(Math.max(0,(visible.size()-1)/16),page+1); selection=page*16; game.invalidate(); return true; }
        // Only occupied cells can be selected; tapping an empty frame falls through.
        for (int i=0;i<16;i++) if (hit(x,y,20+(i%4)*99,80+(i/4)*111,91,102)&&page*16+i<visible.size()) { selection=page*16+i; game.invalidate(); return true; }
        // This band covers all three forge buttons, and x separates them: below 550 is forge,
        // below 674 is split, and anything else is revert.
        if (hit(x,y,443,540,341,40)&&!visible.isEmpty()) {
            if (screen==4) {
                int target=visible.get(selection); if (x<550) chooseCrystal(target); else {
                    // middle button splits the colour, right button reverts the outfit
                    boolean split=x<674;
                    JSONObject rule=data.forge.catalog.optJSONObject(split?"split":"revert");
                    new OriginalDialog.Builder(game.activity).setTitle(split?"分离颜色":"还原装扮")
                        .setMessage("消耗 "+rule.optInt("quantity")+" × "+data.name(rule.optInt("item_id"))).setPositiveButton("确定",(c,w)->forgeAction(target,split?1:2,0)).setNegativeButton("返回",null).show();
                }
                return true;
            }
            // id and selected are read before the action runs, because the action may change the
            // data that visible was built from.
            int id=visible.get(selection); JSONObject selected=item(selection);
            JSONObject snapshot;
            // If no snapshot can be taken, nothing is changed and the tap is consumed without a
            // message.
            try { snapshot=game.worldSave.snapshot(data); } catch (Exception e) { return true; }
            String message;
            if (screen==0) message=data.purchase(id);
            else if (screen==2) message=data.craft(id);
            else if (screen==3) { data.activePet=data.activePet==id?-1:id; message=data.activePet<0?"宠物开始休息":"已设置出战宠物："+data.pets.get(id).optString("name"); }
            else message=data.wearable(selected)?data.equip(id):selected.optString("category").equals("petcard")?data.hatch(id):selected.optString("category").equals("food")?data.feed(id):selected.optString("category").equals("skill")?data.learnPetSkill(id):data.learnRecipe(id);
            // roll the change back when the world could not be saved
            if (!game.persistWorld()) {
                // A restore failure is rethrown as IllegalStateException. When the restore
                // succeeds, the lists are rebuilt and the action's message is not shown.
                try { game.worldSave.restore(snapshot,data); } catch (Exception e) { throw new IllegalStateException("Unable to restore validated local operation",e); }
                refresh(); game.invalidate(); return true;
            }
            // refresh follows the dialog because the action may change inventory, recipes or pets,
            // which changes what visible holds.
            new OriginalDialog.Builder(game.activity).setMessage(message).setPositiveButton("确定",null).show(); refresh(); game.invalidate();
            return true;
        }
        // Taps outside every control are consumed as well, so touch returns true on every path.
        return true;
    }
    /**
     * Offers only the forge materials the player holds; ids and labels are filled in parallel, so
     * the dialog's which index maps straight back to an item id.
     */
    void chooseCrystal(int target) {
        ArrayList<Integer> ids=new ArrayList<>(); ArrayList<String> labels=new ArrayList<>();
        JSONArray materials=data.forgeRules.optJSONArray("materials");
        // Each label shows the material name, the owned count and the success_percent from the
        // forge rules.
        for (int i=0;i<materials.length();i++) { JSONObject o=materials.optJSONObject(i); int id=o.optInt("item_id"); if (data.count(id)>0) { ids.add(id); labels.add(data.name(id)+" ×"+data.count(id)+" · 成功率 "+o.optInt("success_percent")+"%"); } }
        if (ids.isEmpty()) new OriginalDialog.Builder(game.activity).setMessage("背包中没有锻造水晶，可前往商城购买。").setPositiveButton("确定",null).show();
        else new OriginalDialog.Builder(game.activity).setTitle("选择锻造水晶").setItems(labels.toArray(new String[0]),(d,which)->forgeAction(target,0,ids.get(which))).setNegativeButton("返回",null).show();
    }
    /**
     * The input is prefilled with the current name. On confirm, the rename follows the snapshot,
     * persist and restore sequence, any exception, including one from restore, is rethrown as
     * IllegalStateException, and the result dialog appears only after a successful save.
     */
    void renamePet() {
        if (visible.isEmpty()) return; int id=visible.get(selection); EditText input=new EditText(game.activity); input.setSingleLine(true); input.setText(data.pets.get(id).optString("name"));
        new OriginalDialog.Builder(game.activity).setTitle("宠物更名").setMessage("最多 6 个汉字或 12 个英文字母").setView(input)
            .setPositiveButton("确定",(d,w)->{ try { JSONObject snapshot=game.worldSave.snapshot(data); String message=data.renamePet(id,input.getText().toString()); if (!game.persistWorld()) game.worldSave.restore(snapshot,data); else new OriginalDialog.Builder(game.activity).setMessage(message).setPositiveButton("确定",null).show(); refresh(); game.invalidate(); } catch (Exception e) { throw new IllegalStateException("Local pet rename failed",e); } }).setNegativeButton("返回",null).show();
    }
    /**
     * action 0 forges with the chosen crystal, action 1 calls remove(target,true) for the colour
     * split, and action 2 calls remove(target,false) for the revert. A failed save restores the
     * snapshot without showing a message.
     */
    void forgeAction(int target,int action,int crystal){
        try{JSONObject snapshot=game.worldSave.snapshot(data);String message=action==0?data.forge.apply(target,crystal):data.forge.remove(target,action==1);if(!game.persistWorld()){game.worldSave.restore(snapshot,data);refresh();game.invalidate();return;}new OriginalDialog.Builder(game.activity).setMessage(message).setPositiveButton("确定",null).show();refresh();game.invalidate();}catch(Exception e){throw new IllegalStateException("Local forge operation failed",e);}
    }
    /**
     * Collects the categories of listed entries, puts the "all" key first, then the known keys in
     * a fixed order, then any remaining keys alphabetically through the TreeSet. For example,
     * {cap, zeta, item} becomes ["", item, cap, zeta].
     */
    ArrayList<String> categoryKeys(){
        TreeSet<String> found=new TreeSet<>(); for(JSONObject o:(screen==0?data.shop:data.items).values()) if(listed(o)) found.add(o.optString("category"));
        ArrayList<String> keys=new ArrayList<>(); keys.add("");
        String[] ordered={"item","bomb","cap","cladorn","thadorn","eye","ear","mouth","npack","fpack","bg","frame","enter","huanying","footprint","namecard","namecardbound","petcard","food","skill","forge","card","platform","kubi","consumable"};
        for(String key:ordered) if(found.remove(key)) keys.add(key); keys.addAll(found); return keys;
    }
    /**
     * Moves categoryPage to the bar page that holds key, so index 7 gives page 1; an unknown key
     * gives an indexOf of -1, which the max clamps to page 0.
     */
    void selectCategory(String key){
        category=key; selection=0; page=0; categoryPage=Math.max(0,categoryKeys().indexOf(key))/5; refresh(); game.invalidate();
    }
    /**
     * Applies the same listed filter as categoryKeys, with the empty key counting every listed
     * entry; the result feeds the counts in the category dialog.
     */
    int categoryCount(String key){
        int count=0; for(JSONObject o:(screen==0?data.shop:data.items).values()) if(listed(o)&&(key.isEmpty()||key.equals(o.optString("category")))) count++; return count;
    }
    /** Whether the screen lists this shop or catalogue entry when no category is chosen. */
    boolean listed(JSONObject o){
        // Every shop entry is listed on screen 0, and only items produced by some recipe on screen
        // 2. Other screens require the item to be in the inventory, and screens other than the bag
        // also require forge support.
        int id=o.optInt("id"); if(screen==0) return true; if(screen==2) { for(JSONObject recipe:data.recipes) if(recipe.optInt("product_item_id")==id) return true; return false; }
        return data.inventory.containsKey(id)&&(screen==1||data.forge.supports(id));
    }
    /**
     * Each label shows the category name and its count in full-width brackets, with a check mark
     * on the active category.
     */
    void chooseCategory(){
        ArrayList<String> keys=categoryKeys(); String[] labels=new String[keys.size()];
        for(int i=0;i<labels.length;i++) labels[i]=categoryName(keys.get(i))+"（"+categoryCount(keys.get(i))+"）"+(category.equals(keys.get(i))?"  ✓":"");
        new OriginalDialog.Builder(game.activity).setTitle("物品分类").setItems(labels,(d,w)->selectCategory(keys.get(w))).setNegativeButton("返回",null).show();
    }
    /**
     * The empty key shows the "all" label, and any key not matched here shows the generic "other"
     * label.
     */
    String categoryName(String key){switch(key){case"":return"全部";case"item":return"对战道具";case"bg":return"背景";case"bomb":return"糖泡";case"cap":return"帽子";case"cladorn":return"服饰";case"eye":return"眼饰";case"ear":return"耳饰";case"mouth":return"嘴饰";case"npack":return"背饰";case"fpack":return"前饰";case"frame":return"相框";case"enter":return"入场特效";case"huanying":return"幻影";case"footprint":return"足迹";case"card":return"功能卡";case"consumable":return"道具材料";case"platform":return"功能道具";case"thadorn":return"头饰";case"kubi":return"兑换道具";case"namecard":return"名片";case"namecardbound":return"名片边框";case"petcard":return"宠物卡";case"food":return"宠物食品";case"skill":return"宠物技能书";case"forge":return"锻造材料";default:return"其他";}}
    /**
     * The test is inclusive on all four edges, so a tap exactly on a border counts as a hit.
     */
    boolean hit(float x,float y,float left,float top,float width,float height){return x>=left&&x<=left+width&&y>=top&&y<=top+height;}
    /**
     * Fills the rounded rect, strokes a 2-pixel outline over the same shape, then resets the style
     * to FILL so later draws with the shared paint are not outlined.
     */
    void panel(Canvas canvas,float x,float y,float w,float h,int fill,int line){paint.setColor(fill);canvas.drawRoundRect(x,y,x+w,y+h,7,7,paint);paint.setStyle(Paint.Style.STROKE);paint.setStrokeWidth(2);paint.setColor(line);canvas.drawRoundRect(x,y,x+w,y+h,7,7,paint);paint.setStyle(Paint.Style.FILL);}    void button(Canvas c,float x,float y,float w,float h,String t){OriginalUi.button(art,c,x,y,w,h,t,paint);}
    /**
     * The shorter overload draws left-aligned. The full version sets colour, size, typeface and
     * alignment on every call, because earlier helpers leave the shared paint changed.
     */
    void text(Canvas c,String t,float x,float y,float s,int color,boolean bold){text(c,t,x,y,s,color,bold,Paint.Align.LEFT);} void text(Canvas c,String t,float x,float y,float s,int color,boolean bold,Paint.Align a){paint.setColor(color);paint.setTextSize(s);paint.setTypeface(bold?android.graphics.Typeface.DEFAULT_BOLD:android.graphics.Typeface.DEFAULT);paint.setTextAlign(a);c.drawText(t,x,y,paint);}
    /**
     * label removes one character at a time until the text fits or one character is left, then
     * drops one more to make room for the ellipsis. wrap spaces rows s+7 apart, so size 15 gives
     * 22; a newline is consumed as a break, an overflowing character starts the next row, and text
     * beyond max rows is dropped.
     */
    void label(Canvas c,String t,float x,float y,float width,float s,int color){paint.setTextSize(s);String n=t;while(n.length()>1&&paint.measureText(n)>width)n=n.substring(0,n.length()-1);if(!n.equals(t))n=n.substring(0,Math.max(0,n.length()-1))+"…";text(c,n,x,y,s,color,true);}    void wrap(Canvas c,String t,float x,float y,float width,float s,int max){paint.setTextSize(s);float gap=7;StringBuilder line=new StringBuilder();int row=0;for(int i=0;i<t.length()&&row<max;i++){char ch=t.charAt(i);if(ch=='\n'||paint.measureText(line.toString()+ch)>width){text(c,line.toString(),x,y+row*(s+gap),s,0xff245c77,false);line.setLength(0);row++;if(ch=='\n')continue;}line.append(ch);}if(row<max)text(c,line.toString(),x,y+row*(s+gap),s,0xff245c77,false);}
}
