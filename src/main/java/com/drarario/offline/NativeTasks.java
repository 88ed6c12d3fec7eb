/*
 * Runs a task system over a JSON catalog and the mutable JSON state in model.tasks, where each
 * catalog task holds PreConditions, PostConditions, Items and Awards groups whose children carry a
 * type attribute and tagged value children. A task is accepted after eligibility checks, gains
 * per-condition counts through recordMatch, seeds scene items into battles while active, and is
 * claimed once complete, which spends costs and grants rewards. Multi-key changes are built on a
 * deep copy of model.tasks, checked by validate, and only then assigned back.
 */
package com.drarario.offline;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;

final class NativeTasks {
  final OfflineSystems model; final TreeMap<Integer,JSONObject> definitions=new TreeMap<>(); final JSONObject schedule;
  /**
   * A non-numeric task key makes parseInt throw, so construction fails rather than skipping the
   * entry.
   */
  NativeTasks(OfflineSystems model,JSONObject catalog) throws Exception{this.model=model;schedule=catalog.getJSONObject("schedule");JSONObject tasks=catalog.getJSONObject("tasks");Iterator<String>it=tasks.keys();while(it.hasNext()){String key=it.next();definitions.put(Integer.parseInt(key),tasks.getJSONObject(key));}}
  static List<JSONObject>children(JSONObject node){ArrayList<JSONObject>result=new ArrayList<>();JSONArray c=node.optJSONArray("children");if(c!=null)for(int i=0;i<c.length();i++)result.add(c.optJSONObject(i));return result;}
  /**
   * Returns a fresh empty object when no child matches, so children() on a missing group yields no
   * conditions.
   */
  static JSONObject group(JSONObject task,String tag){for(JSONObject node:children(task))if(tag.equals(node.optString("tag")))return node;return new JSONObject();}
  static String value(JSONObject node,String key){for(JSONObject child:children(node))if(key.equals(child.optString("tag")))return child.optString("value");return "";}
  /**
   * Blank values give the fallback after trimming, while non-numeric text throws; a value child of
   * " 5 " gives 5.
   */
  static int number(JSONObject node,String key,int fallback){String value=value(node,key).trim();return value.isEmpty()?fallback:Integer.parseInt(value);} static int type(JSONObject node){return node.optJSONObject("attributes").optInt("type");}
  /**
   * Ids 96 to 98 are counted under "items" in model.tasks rather than in the inventory; a task
   * never touched reads as unclaimed and not accepted.
   */
  String name(int id){return definitions.get(id).optJSONObject("attributes").optString("Name");} JSONObject active(){return model.tasks.optJSONObject("active");} JSONObject state(int id){JSONObject a=active();return a==null?null:a.optJSONObject(Integer.toString(id));} int claimed(int id){JSONObject c=model.tasks.optJSONObject("claimed");return c==null?0:c.optInt(Integer.toString(id));} static boolean questItem(int id){return id>=96&&id<=98;} int itemCount(int id){if(!questItem(id))return model.count(id);JSONObject items=model.tasks.optJSONObject("items");return items==null?0:items.optInt(Integer.toString(id));}
  void grantItem(int id,int amount)throws Exception{if(!questItem(id)||amount<=0)throw new IllegalArgumentException("Invalid original quest item");JSONObject items=model.tasks.optJSONObject("items");if(items==null)items=new JSONObject();items.put(Integer.toString(id),Math.addExact(itemCount(id),amount));model.tasks.put("items",items);}
  /**
   * Edits model.tasks in place; a quest counter that reaches zero is removed, keeping validate's
   * rule that stored counters are positive.
   */
  void takeItem(int id,int amount)throws Exception{if(!questItem(id)){if(!model.take(id,amount))throw new IllegalStateException("Task cost changed");return;}if(itemCount(id)<amount)throw new IllegalStateException("Quest material changed");JSONObject items=model.tasks.getJSONObject("items");int next=itemCount(id)-amount;String key=Integer.toString(id);if(next>0)items.put(key,next);else items.remove(key);}
  /**
   * The claim limit is the value of the first type-1 precondition, or 1 when there is none.
   */
  int limit(int id){for(JSONObject pre:children(group(definitions.get(id),"PreConditions"))) if(type(pre)==1)return number(pre,"value",1);return 1;}
  /**
   * Splits the matching DAY node's comma list, skipping blanks: "3, 7," gives [3, 7]. An unknown
   * day yields an immutable empty list.
   */
  List<Integer>today(int day){for(JSONObject node:children(schedule))if(node.optString("tag").equals("DAY")&&node.optJSONObject("attributes").optInt("id")==day){ArrayList<Integer>ids=new ArrayList<>();for(String part:node.optJSONObject("attributes").optString("tasks").split(","))if(!part.trim().isEmpty())ids.add(Integer.parseInt(part.trim()));return ids;}return Collections.emptyList();}
  /**
   * Returns an empty string when allowed, otherwise the first failure: unknown id, limit reached,
   * then preconditions in catalog order.
   */
  String eligibility(int id){JSONObject task=definitions.get(id);if(task==null)return "任务不存在";if(claimed(id)>=limit(id))return "已达到原版任务完成次数";for(JSONObject pre:children(group(task,"PreConditions"))){int kind=type(pre),target=number(pre,"id",0),amount=number(pre,"value",1);if((kind==2||kind==3)&&itemCount(target)<amount)return "缺少 "+model.name(target)+" ×"+amount;if(kind==4&&model.count(121)==0)return "需要原版紫钻卡，可在离线商城中获取";}return "";}
  /**
   * One zero count per postcondition keeps index i of counts aligned with the i-th PostConditions
   * child, which recordMatch, complete, progress and validate rely on.
   */
  String accept(int id,long now)throws Exception{if(state(id)!=null)return "这项任务已经接取";String reason=eligibility(id);if(!reason.isEmpty())return reason;JSONArray counts=new JSONArray();for(JSONObject post:children(group(definitions.get(id),"PostConditions")))counts.put(0);JSONObject tasks=new JSONObject(model.tasks.toString());JSONObject active=tasks.optJSONObject("active");if(active==null)active=new JSONObject();active.put(Integer.toString(id),new JSONObject().put("accepted_at",now).put("counts",counts));tasks.put("active",active);validate(tasks);model.tasks=tasks;return "已接取："+name(id);}
  String abandon(int id)throws Exception{JSONObject tasks=new JSONObject(model.tasks.toString());JSONObject active=tasks.optJSONObject("active");if(active!=null)active.remove(Integer.toString(id));model.tasks=tasks;return "已放弃任务，现有物品保留";}
  /**
   * An id of 0 or less matches any rule and empty maps match any map; maps "2,5" accepts map 5 but
   * not 4.
   */
  boolean matches(JSONObject post,int rule,int map){int id=number(post,"id",0);if(id>0&&id!=rule)return false;String maps=value(post,"maps").trim();if(maps.isEmpty())return true;for(String raw:maps.split(","))if(Integer.parseInt(raw.trim())==map)return true;return false;}
  /**
   * Counts in model.tasks are changed in place; type 1 counts every match, type 2 only wins, and
   * each count is capped at value so validate's bound holds.
   */
  void recordMatch(int rule,int map,boolean won,long now)throws Exception{JSONObject active=active();if(active==null)return;Iterator<String>it=active.keys();while(it.hasNext()){int id=Integer.parseInt(it.next());JSONArray counts=state(id).getJSONArray("counts");List<JSONObject>posts=children(group(definitions.get(id),"PostConditions"));if(expired(id,now))continue;for(int i=0;i<posts.size();i++){JSONObject post=posts.get(i);int kind=type(post);if((kind==1||(kind==2&&won))&&matches(post,rule,map))counts.put(i,Math.min(number(post,"value",1),counts.optInt(i)+1));}}}
  /**
   * Across unexpired active tasks each quest item keeps its largest num and rate rather than a
   * sum. Each of num draws below rate out of 1000 places the item in the next shuffled hidden cell
   * with neither a hidden item nor a pickup; running out of cells stops seeding.
   */
  void seedSceneItems(Battle battle,long now){JSONObject active=active();if(active==null||battle.original==null)return;TreeMap<Integer,Integer>amounts=new TreeMap<>();TreeMap<Integer,Integer>rates=new TreeMap<>();Iterator<String>it=active.keys();while(it.hasNext()){int id=Integer.parseInt(it.next());if(expired(id,now))continue;for(JSONObject node:children(group(definitions.get(id),"Items"))){JSONObject attributes=node.optJSONObject("attributes");int item=attributes.optInt("id");if(item<96||item>98)throw new IllegalStateException("Unmapped original task scene item");amounts.put(item,Math.max(amounts.getOrDefault(item,0),attributes.optInt("num")));rates.put(item,Math.max(rates.getOrDefault(item,0),attributes.optInt("rate")));}}int[]state={battle.rewardSeed};int[][]cells=NativeSupply.shuffled(battle.rewardSeed,battle.original.hidden);int next=0;for(Map.Entry<Integer,Integer>entry:amounts.entrySet())for(int i=0;i<entry.getValue();i++)if(BattleItems.next(state)%1000<rates.get(entry.getKey())){while(next<cells.length&&(battle.hiddenItems[cells[next][1]][cells[next][0]]!=0||battle.pickups[cells[next][1]][cells[next][0]]!=0))next++;if(next>=cells.length)return;battle.hiddenItems[cells[next][1]][cells[next][0]]=entry.getKey();next++;}}
  /**
   * A type-5 postcondition is a limit in minutes: value 30 expires the task once more than
   * 1,800,000 ms have passed since accepted_at.
   */
  boolean expired(int id,long now){JSONObject state=state(id);if(state==null)return false;for(JSONObject post:children(group(definitions.get(id),"PostConditions")))if(type(post)==5&&now-state.optLong("accepted_at")>number(post,"value",0)*60_000L)return true;return false;}
  /**
   * Type 3 checks the live item count instead of stored counts; other types, such as the timer,
   * never block completion.
   */
  boolean complete(int id,long now){JSONObject state=state(id);if(state==null||expired(id,now))return false;JSONArray counts=state.optJSONArray("counts");List<JSONObject>posts=children(group(definitions.get(id),"PostConditions"));for(int i=0;i<posts.size();i++){JSONObject post=posts.get(i);int kind=type(post),target=number(post,"value",1);if(((kind==1||kind==2)&&counts.optInt(i)<target)||(kind==3&&itemCount(number(post,"id",0))<target))return false;}return true;}
  /**
   * Remaining time rounds up to whole minutes and clamps at 0, so 61,000 ms shows 2; other lines
   * fill progressDes with the current amount capped at the target.
   */
  String progress(int id,long now){JSONObject state=state(id);if(state==null)return claimed(id)>=limit(id)?"已完成 "+claimed(id)+" / "+limit(id):"尚未接取";if(expired(id,now))return "已超过原版时限，可放弃后重新接取";StringBuilder text=new StringBuilder();List<JSONObject>posts=children(group(definitions.get(id),"PostConditions"));for(int i=0;i<posts.size();i++){JSONObject post=posts.get(i);int kind=type(post),target=number(post,"value",1),current=kind==3?itemCount(number(post,"id",0)):state.optJSONArray("counts").optInt(i);String line;if(kind==5){long remaining=target*60_000L-(now-state.optLong("accepted_at"));line="剩余时间 "+Math.max(0,(remaining+59_999L)/60_000L)+" 分钟";}else line=value(post,"progressDes").replace("%d",Integer.toString(Math.min(target,current)));if(!line.isEmpty())text.append(text.length()==0?"":"\n").append(line);}return text.toString();}
  /**
   * Type-3 costs from both condition groups are summed per item, and every check plus validate
   * runs before the first item is spent. takeItem edits the old quest counters, so they are copied
   * into the new state before it replaces model.tasks. Reputation is capped at 0xFFFFFFFF.
   */
  String claim(int id,long now)throws Exception{if(!complete(id,now))return "尚未满足任务条件";String reason=eligibility(id);if(!reason.isEmpty())return reason;JSONObject task=definitions.get(id);TreeMap<Integer,Integer>costs=new TreeMap<>(),rewards=new TreeMap<>();for(JSONObject pre:children(group(task,"PreConditions")))if(type(pre)==3)costs.merge(number(pre,"id",0),number(pre,"value",1),Math::addExact);for(JSONObject post:children(group(task,"PostConditions")))if(type(post)==3)costs.merge(number(post,"id",0),number(post,"value",1),Math::addExact);long points=0,reputation=0;for(JSONObject award:children(group(task,"Awards"))){int award_id=number(award,"id",0),amount=number(award,"value",1);if(type(award)==1){if(!model.items.containsKey(award_id))throw new IllegalStateException("Task reward item is absent from original registry");rewards.merge(award_id,amount,Math::addExact);}else if(type(award)==2){if(award_id==1)points+=amount;else if(award_id==3)reputation+=amount;else throw new IllegalStateException("Unknown original task scalar reward");}}for(Map.Entry<Integer,Integer>cost:costs.entrySet())if(itemCount(cost.getKey())<cost.getValue())return "缺少 "+model.name(cost.getKey());/* throws if the resulting stock would overflow */for(Map.Entry<Integer,Integer>award:rewards.entrySet())Math.addExact(model.count(award.getKey())-costs.getOrDefault(award.getKey(),0),award.getValue());JSONObject tasks=new JSONObject(model.tasks.toString());JSONObject claimed=tasks.optJSONObject("claimed");if(claimed==null)claimed=new JSONObject();claimed.put(Integer.toString(id),Math.addExact(claimed(id),1));tasks.put("claimed",claimed);tasks.optJSONObject("active").remove(Integer.toString(id));tasks.put("reputation",Math.min(0xFFFF_FFFFL,tasks.optLong("reputation")+reputation));validate(tasks);for(Map.Entry<Integer,Integer>cost:costs.entrySet())takeItem(cost.getKey(),cost.getValue());JSONObject quests=model.tasks.optJSONObject("items");if(quests!=null)tasks.put("items",new JSONObject(quests.toString()));JSONArray timed=model.tasks.optJSONArray("timed_awards");timed=timed==null?new JSONArray():new JSONArray(timed.toString());for(JSONObject award:children(group(task,"Awards"))){int days=number(award,"AvailPeriod",-1);if(type(award)==1&&days>0)timed.put(new JSONObject().put("id",number(award,"id",0)).put("quantity",number(award,"value",1)).put("expires_at",Math.addExact(now,days*86_400_000L)));}if(timed.length()>0)tasks.put("timed_awards",timed);else tasks.remove("timed_awards");for(Map.Entry<Integer,Integer>award:rewards.entrySet())model.add(award.getKey(),award.getValue());model.points=NativeProgression.add(model.points,points);model.tasks=tasks;return "已领取："+group(task,"Awards").optJSONObject("attributes").optString("Description");}
  /**
   * Spends earliest-expiring entries first and drops emptied ones: entries of 2 and 5 with amount
   * 3 leave one entry of 4.
   */
  void consumeTimed(int id,int amount){try{JSONArray old=model.tasks.optJSONArray("timed_awards");if(old==null)return;ArrayList<JSONObject>entries=new ArrayList<>();for(int i=0;i<old.length();i++)entries.add(new JSONObject(old.getJSONObject(i).toString()));entries.sort(Comparator.comparingLong(value->value.optLong("expires_at")));JSONArray next=new JSONArray();for(JSONObject entry:entries){if(entry.optInt("id")==id&&amount>0){int used=Math.min(amount,entry.optInt("quantity"));entry.put("quantity",entry.optInt("quantity")-used);amount-=used;}if(entry.optInt("quantity")>0)next.put(entry);}if(next.length()>0)model.tasks.put("timed_awards",next);else model.tasks.remove("timed_awards");}catch(Exception failure){throw new IllegalStateException("Cannot consume validated timed reward",failure);}}
  /**
   * Expired entries subtract their quantity from the inventory, floored at zero; an item left at
   * zero is also removed from every equipment slot holding it.
   */
  void expire(long now)throws Exception{JSONArray old=model.tasks.optJSONArray("timed_awards");if(old==null)return;JSONArray next=new JSONArray();for(int i=0;i<old.length();i++){JSONObject entry=old.getJSONObject(i);if(now<entry.getLong("expires_at"))next.put(entry);else{int id=entry.getInt("id"),amount=Math.max(0,model.count(id)-entry.getInt("quantity"));if(amount>0)model.inventory.put(id,amount);else{model.inventory.remove(id);model.equipment.values().removeIf(value->value==id);}}}if(next.length()>0)model.tasks.put("timed_awards",next);else model.tasks.remove("timed_awards");}
  /**
   * Throws on the first broken rule, covering reputation range, known active tasks with one
   * bounded count per postcondition, claim counts within the limit, positive quest counters and
   * registered timed rewards.
   */
  void validate(JSONObject candidate)throws Exception{long reputation=candidate.optLong("reputation");if(reputation<0||reputation>0xFFFF_FFFFL)throw new IllegalStateException("Invalid local task reputation");JSONObject active=candidate.optJSONObject("active"),claimed=candidate.optJSONObject("claimed");if(active!=null)for(Iterator<String>it=active.keys();it.hasNext();){String key=it.next();int id=Integer.parseInt(key);if(!definitions.containsKey(id))throw new IllegalStateException("Unknown active original task");JSONObject state=active.getJSONObject(key);List<JSONObject>posts=children(group(definitions.get(id),"PostConditions"));JSONArray counts=state.getJSONArray("counts");if(state.getLong("accepted_at")<0||counts.length()!=posts.size())throw new IllegalStateException("Invalid active task state");for(int i=0;i<counts.length();i++)if(counts.getInt(i)<0||counts.getInt(i)>number(posts.get(i),"value",1))throw new IllegalStateException("Invalid task progress");}if(claimed!=null)for(Iterator<String>it=claimed.keys();it.hasNext();){String key=it.next();int id=Integer.parseInt(key);if(!definitions.containsKey(id)||claimed.getInt(key)<0||claimed.getInt(key)>limit(id))throw new IllegalStateException("Invalid claimed original task");}JSONObject quests=candidate.optJSONObject("items");if(quests!=null)for(Iterator<String>it=quests.keys();it.hasNext();){String key=it.next();if(!questItem(Integer.parseInt(key))||quests.getInt(key)<=0)throw new IllegalStateException("Invalid quest item counter");}JSONArray timed=candidate.optJSONArray("timed_awards");if(timed!=null)for(int i=0;i<timed.length();i++){JSONObject entry=timed.getJSONObject(i);if(!model.items.containsKey(entry.getInt("id"))||entry.getInt("quantity")<=0||entry.getLong("expires_at")<0)throw new IllegalStateException("Invalid timed original task reward");}}
}
