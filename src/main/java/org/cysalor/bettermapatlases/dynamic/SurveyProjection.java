/*
 * Groups observed cave floor samples into sheets of connected walkable surface and decides, for a
 * viewing height, which sheets and floors to draw and how opaque each should be. Index takes Floor
 * observations, drops duplicates and passages that are too low, and links them by world column and
 * by page column. It then joins neighbouring solid floors with union-find, refusing any join that
 * would put two vertically stacked floors of one column into the same sheet, and records such
 * stacked sheets as conflicts. select scores every sheet against the view height, keeps one winner
 * per conflict component plus compatible sheets near it, optionally runs a shortest-path walk from
 * the reader's supporting floor, and caches the resulting Selection. Selection answers per-floor
 * allows, alpha and whole-page visibility queries through the Index that built it, while rank and
 * contextAlpha are standalone ordering and fading helpers.
 */
package org.cysalor.bettermapatlases.dynamic;

import it.unimi.dsi.fastutil.ints.Int2IntOpenHashMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.ints.IntArrayList;
import it.unimi.dsi.fastutil.ints.IntIterator;
import it.unimi.dsi.fastutil.ints.IntOpenHashSet;
import it.unimi.dsi.fastutil.longs.Long2IntMap;
import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;
import it.unimi.dsi.fastutil.objects.ObjectIterator;
import it.unimi.dsi.fastutil.objects.ObjectOpenHashSet;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.CancellationException;
import java.util.function.BooleanSupplier;

/** Handles caves with ceilings, split levels, and stacked floor sheets. */
public final class SurveyProjection {
   /**
    * Smallest gap between a floor and its upper air limit that the Index keeps for a solid floor
    * with a known upper limit; narrower samples are dropped when the Index is built.
    */
   public static final int MIN_PASSAGE_Y16 = 10;
   /**
    * Route cost up to which a floor keeps full affinity in Selection alpha; one flat step costs
    * 16, so this is 32 flat steps.
    */
   private static final int ROUTE_FULL = 32 * 16;
   /**
    * Route cost at which the shortest-path walk stops recording floors and affinity bottoms out at
    * 160, which is 64 flat steps.
    */
   private static final int ROUTE_LIMIT = 64 * 16;
   /**
    * Minimum shared air between two neighbouring floors for the route walk to step between them.
    */
   private static final int BODY_Y16 = 29;
   /**
    * Height distance that clamps the above and below ranges of every sheet except open fluid,
    * bounds the route walk, and sets the window that needsRoutes searches.
    */
   public static final int DETACHED_CONTEXT_Y16 = 12 * 16;

   @SuppressWarnings("unused")
   private SurveyProjection() {
   }

   /**
    * One observed floor sample: page and column locate it in page data, x and z in the world,
    * floor is its height, and minAir and maxAir bound the air above it. Equality is the record's
    * field-by-field default, which the Index uses to drop exact duplicates.
    */
   public record Floor(int page, int column, int x, int z, int floor, int minAir, int maxAir, boolean fluid,
                       boolean upperKnown) {
      /** A solid floor whose upper air limit is known. */
      public Floor(int page, int column, int x, int z, int floor, int minAir, int maxAir) {
         // Solid with a known upper limit, the only case the passage-height filter in Index
         // applies to.
         this(page, column, x, z, floor, minAir, maxAir, false, true);
      }

      @Override
      public int hashCode() {
         // Mixes every component so records that differ in any field spread across buckets; x and
         // z are mixed separately and z is rotated, so swapping them changes the hash.
         return mix(hash(this.page, this.column, this.floor, this.minAir, this.maxAir) ^ mix(this.x)
            ^ Integer.rotateLeft(mix(this.z), 16) ^ (this.fluid ? 668265261 : 0)
            ^ (this.upperKnown ? 374761393 : 0));
      }
   }

   /**
    * Xor-shift and multiply finalizer: each step spreads high bits into low ones, so nearby
    * integers such as adjacent columns land far apart.
    */
   private static int mix(int value) {
      value ^= value >>> 16;
      value *= 0x7feb352d;
      value ^= value >>> 15;
      value *= 0x846ca68b;
      return value ^ value >>> 16;
   }

   private static int hash(int page, int column, int floor, int minAir, int maxAir) {
      // Each component is mixed and then rotated by a different amount before the xor, so equal
      // values in different positions don't cancel each other.
      return mix(mix(page) ^ Integer.rotateLeft(mix(column), 5) ^ Integer.rotateLeft(mix(floor), 11)
         ^ Integer.rotateLeft(mix(minAir), 17) ^ Integer.rotateLeft(mix(maxAir), 23));
   }

   /**
    * Where the reader stands: the world column and the height of their feet.
    */
   public record Support(int x, int z, int feetY16) {
   }

   /** Returns the reader's support only when the view is the live height and the feet are close to it. */
   public static Support readerSupport(int viewY16, int liveY16, Support reader) {
      // The long cast keeps the subtraction from overflowing; with view 100, feet at 120 are 20
      // away and pass, while feet at 130 are 30 away and give null.
      return reader != null && viewY16 == liveY16 && Math.abs((long) reader.feetY16 - viewY16) <= 24L
         ? reader
         : null;
   }

   /**
    * Built once from a batch of observations and then queried; it owns the node list, the column
    * chains, the sheet numbering and the selection cache.
    */
   public static final class Index {
      /**
       * Sheets in order of first appearance; a group number indexes groups, conflicts and the
       * per-group arrays of a Selection.
       */
      private final List<List<Floor>> groups = new ArrayList<>();
      /**
       * Group number of each node, parallel to nodes.
       */
      private final int[] membership;
      /**
       * For each group, the groups stacked over or under it in some world column; a TreeSet so
       * conflict walks visit groups in ascending order.
       */
      private final List<Set<Integer>> conflicts = new ArrayList<>();
      /**
       * Maps a packed world x and z to the first node of that column's chain in nextInWorldColumn,
       * with -1 for an empty column.
       */
      private final Long2IntOpenHashMap supports;
      /**
       * Next node in the same world column, or -1; after construction each chain runs in insertion
       * order.
       */
      private final int[] nextInWorldColumn;
      /**
       * Next node in the same page column, newest first, so node() returns the most recently added
       * node with a matching key.
       */
      private final int[] nextInPageColumn;
      private final List<Floor> nodes;
      private final Int2ObjectOpenHashMap<PageNodes> pageNodes = new Int2ObjectOpenHashMap<>();
      /**
       * True when one page column holds two nodes with equal floor, minAir and maxAir; the key
       * lookup in allows can then resolve to a different node than the one stored, so
       * pageVisibility has to repeat that lookup.
       */
      private boolean aliasedKeys;
      /**
       * Distinct floor heights of solid nodes, sorted for the binary searches in needsRoutes.
       */
      private final int[] solidHeights;
      /**
       * Access-ordered, so iteration starts at the least recently used selection, which the
       * eviction loop in select removes first.
       */
      private final Map<SelectionKey, Selection> selections = new LinkedHashMap<>(16, 0.75F, true);
      /**
       * Running total of bytes() over the cached selections, kept in step with every put and
       * removal.
       */
      private long selectionBytes;

      /**
       * supported holds the support floor's group when no routes are needed and the node itself
       * otherwise, because route costs depend on the exact starting node.
       */
      private record SelectionKey(int view, int above, int below, int supported) {
      }

      private record Edge(int node, int cost) {
      }

      public Index(Collection<Floor> observations) {
         this(observations, () -> false);
      }

      /**
       * Filters, chains columns, records stacked pairs, runs union-find, then numbers groups; the
       * stacked pairs must exist before any merge so that no stacked pair can ever join.
       */
      public Index(Collection<Floor> observations, BooleanSupplier cancelled) {
         this.nodes = new ArrayList<>(observations.size());
         ObjectOpenHashSet<Floor> seen = new ObjectOpenHashSet<>(observations.size());
         int checked = 0;
         for (Floor f : observations) {
            // Polls the cancel flag once every 1024 observations; the same counter continues
            // through the pair loop below.
            if ((checked++ & 1023) == 0) check(cancelled);
            // Fluid floors and floors with an unknown ceiling are kept at any height, while a
            // solid floor with a known ceiling needs at least MIN_PASSAGE_Y16 of air; seen.add
            // returns false for an exact duplicate, which is skipped.
            if ((f.fluid || !f.upperKnown || f.maxAir - f.floor >= SurveyProjection.MIN_PASSAGE_Y16)
               && seen.add(f)) {
               this.nodes.add(f);
            }
         }
         this.membership = new int[this.nodes.size()];
         this.supports = new Long2IntOpenHashMap(Math.max(16, this.nodes.size() / 2));
         this.supports.defaultReturnValue(-1);
         this.nextInWorldColumn = new int[this.nodes.size()];
         this.nextInPageColumn = new int[this.nodes.size()];
         IntOpenHashSet heights = new IntOpenHashSet();
         int[] parent = new int[this.nodes.size()];
         int[] size = new int[this.nodes.size()];
         // Stacked pairs that must never share a sheet, keyed by union-find root; at this point
         // every node is still its own root.
         RootConflicts forbidden = new RootConflicts(this.nodes.size());

         for (int i = 0; i < this.nodes.size(); i++) {
            if ((i & 1023) == 0) check(cancelled);
            parent[i] = i;
            size[i] = 1;
            Floor f = this.nodes.get(i);
            PageNodes page = this.pageNodes.computeIfAbsent(f.page, ignored -> new PageNodes());
            // put returns the previous head or -1, so each node links to the one added before it
            // in the same page column.
            this.nextInPageColumn[i] = page.heads.put(f.column, i);
            page.nodes.add(i);
            // Walks the older nodes of this page column looking for the same floor and air bounds;
            // one match is enough to set the flag.
            for (int prior = this.nextInPageColumn[i]; prior >= 0; prior = this.nextInPageColumn[prior]) {
               if (sameKey(this.nodes.get(prior), f.floor, f.minAir, f.maxAir)) {
                  this.aliasedKeys = true;
                  break;
               }
            }
            if (!f.fluid) heights.add(f.floor);
            // Same head-swap trick for the world column; these chains start newest first and are
            // reversed below.
            this.nextInWorldColumn[i] = this.supports.put(xz(f.x, f.z), i);
         }
         this.solidHeights = heights.toIntArray();
         Arrays.sort(this.solidHeights);

         // Reverse each column chain so it runs in insertion order.
         ObjectIterator<Long2IntMap.Entry> iterator = this.supports.long2IntEntrySet().fastIterator();
         while (iterator.hasNext()) {
            Long2IntMap.Entry entry = iterator.next();
            int at = entry.getIntValue();
            int previous = -1;
            // In-place list reversal; when the loop ends, previous holds the old tail, which
            // becomes the new head, so a chain 5, 3, 1 becomes 1, 3, 5.
            while (at >= 0) {
               int next = this.nextInWorldColumn[at];
               this.nextInWorldColumn[at] = previous;
               previous = at;
               at = next;
            }
            entry.setValue(previous);
         }
         // Compares every pair of nodes sharing a world column, which is quadratic in the size of
         // that column.
         IntIterator columns = this.supports.values().iterator();
         while (columns.hasNext()) {
            for (int i = columns.nextInt(); i >= 0; i = this.nextInWorldColumn[i]) {
               if ((checked++ & 1023) == 0) check(cancelled);
               Floor left = this.nodes.get(i);
               for (int j = this.nextInWorldColumn[i]; j >= 0; j = this.nextInWorldColumn[j]) {
                  Floor right = this.nodes.get(j);
                  Floor lower = left.floor < right.floor ? left : right;
                  Floor upper = left.floor < right.floor ? right : left;
                  // Two floors at different heights are stacked when the lower one's ceiling is
                  // known and sits at or below the upper floor, such as floor 0 with air up to 48
                  // under a floor at 64; the pair is forbidden in both directions.
                  if (lower.floor != upper.floor && lower.upperKnown
                     && lower.maxAir <= upper.floor) {
                     forbidden.add(i, j);
                     forbidden.add(j, i);
                  }
               }
            }
         }
         // Links each node with others in its own column and in the +x and +z columns; the -x and
         // -z directions are covered when the neighbour runs its own iteration.
         for (int i = 0; i < this.nodes.size(); i++) {
            if ((i & 1023) == 0) check(cancelled);
            Floor f = this.nodes.get(i);
            connect(i, f.x, f.z, parent, size, forbidden);
            connect(i, f.x + 1, f.z, parent, size, forbidden);
            connect(i, f.x, f.z + 1, parent, size, forbidden);
         }

         Map<Integer, Integer> numbers = new HashMap<>();
         for (int i = 0; i < this.nodes.size(); i++) {
            if ((i & 1023) == 0) check(cancelled);
            // Group numbers follow the order in which each root's first node appears.
            int root = root(parent, i);
            int group = numbers.computeIfAbsent(root, ignored -> {
               this.groups.add(new ArrayList<>());
               this.conflicts.add(new TreeSet<>());
               return this.groups.size() - 1;
            });
            Floor floor = this.nodes.get(i);
            this.groups.get(group).add(floor);
            this.membership[i] = group;
         }
         // Turns root-level conflicts into group-level ones; the exception catches a forbidden
         // pair that ended up under one root anyway.
         for (Map.Entry<Integer, Integer> entry : numbers.entrySet()) {
            int a = entry.getValue();
            for (int other : forbidden.values(entry.getKey())) {
               int b = numbers.get(other);
               if (a == b) throw new IllegalStateException("Stacked floor surfaces merged into one sheet");
               this.conflicts.get(a).add(b);
            }
         }
      }

      private static void check(BooleanSupplier cancelled) {
         if (cancelled.getAsBoolean()) {
            throw new CancellationException();
         }
      }

      /**
       * Packs x into the high 32 bits and z into the low ones; masking z stops a negative z from
       * sign-extending over x.
       */
      private static long xz(int x, int z) {
         return ((long) x << 32) | (z & 4294967295L);
      }

      /**
       * Union-find lookup with path halving: each visited node is pointed at its grandparent,
       * shortening later lookups.
       */
      private static int root(int[] parents, int n) {
         while (parents[n] != n) {
            parents[n] = parents[parents[n]];
            n = parents[n];
         }
         return n;
      }

      /**
       * Merges node i with each other solid node in column x, z whose floor lies within 24 of its
       * own and whose air overlaps it, meaning the lower ceiling is above the higher floor. Fluid
       * nodes never merge, so every fluid node forms a sheet on its own.
       */
      private void connect(int i, int x, int z, int[] parent, int[] size, RootConflicts forbidden) {
         Floor a = this.nodes.get(i);
         for (int j = this.supports.get(xz(x, z)); j >= 0; j = this.nextInWorldColumn[j]) {
            if (i != j) {
               Floor b = this.nodes.get(j);
               if (!a.fluid && !b.fluid && Math.abs((long) a.floor - b.floor) <= 24L
                  && Math.min(a.maxAir, b.maxAir) > Math.max(a.floor, b.floor)) {
                  merge(parent, size, forbidden, i, j);
               }
            }
         }
      }

      /**
       * Per-page index: nodes keeps the page's node numbers in insertion order for pageVisibility,
       * and heads holds the newest node of each column.
       */
      private static final class PageNodes {
         final IntArrayList nodes = new IntArrayList();
         final Int2IntOpenHashMap heads = new Int2IntOpenHashMap();

         PageNodes() {
            this.heads.defaultReturnValue(-1);
         }
      }

      private static boolean sameKey(Floor candidate, int floor, int minAir, int maxAir) {
         return candidate.floor == floor && candidate.minAir == minAir && candidate.maxAir == maxAir;
      }

      /**
       * Walks the page column newest first and returns the first node with this key, or -1 for an
       * unknown page, column or key, including floors dropped by the constructor's filter.
       */
      private int node(int page, int column, int floor, int minAir, int maxAir) {
         PageNodes found = this.pageNodes.get(page);
         if (found != null) {
            for (int at = found.heads.get(column); at >= 0; at = this.nextInPageColumn[at]) {
               if (sameKey(this.nodes.get(at), floor, minAir, maxAir)) return at;
            }
         }
         return -1;
      }

      /**
       * Union by size, refused when the roots already conflict; the smaller tree goes under the
       * larger, on equal sizes a goes under b, and the absorbed root's conflicts move to the
       * survivor.
       */
      private static void merge(int[] parent, int[] size, RootConflicts forbidden, int i, int j) {
         int a = root(parent, i);
         int b = root(parent, j);
         if (a == b || forbidden.contains(a, b)) return;
         if (size[a] > size[b]) {
            int swap = a;
            a = b;
            b = swap;
         }
         parent[a] = b;
         size[b] += size[a];
         forbidden.absorb(a, b);
      }

      /**
       * Conflicts per union-find root, stored in one int while a root has at most one conflict and
       * in a hash set beyond that; -1 in one means none, and one is -1 whenever many is in use.
       */
      private static final class RootConflicts {
         private static final int[] EMPTY = new int[0];
         private final int[] one;
         private final IntOpenHashSet[] many;

         RootConflicts(int nodes) {
            this.one = new int[nodes];
            Arrays.fill(this.one, -1);
            this.many = new IntOpenHashSet[nodes];
         }

         boolean contains(int root, int other) {
            return this.many[root] == null ? this.one[root] == other : this.many[root].contains(other);
         }

         /**
          * A repeated value is ignored; a second distinct value promotes the single slot to a set.
          */
         void add(int root, int other) {
            if (this.many[root] != null) {
               this.many[root].add(other);
            } else if (this.one[root] != other) {
               if (this.one[root] < 0) {
                  this.one[root] = other;
               } else {
                  IntOpenHashSet set = new IntOpenHashSet(4);
                  set.add(this.one[root]);
                  set.add(other);
                  this.many[root] = set;
                  this.one[root] = -1;
               }
            }
         }

         /**
          * Shrinks a set back to the single slot once at most one value remains, restoring the
          * compact form.
          */
         void remove(int root, int other) {
            IntOpenHashSet set = this.many[root];
            if (set == null) {
               if (this.one[root] == other) this.one[root] = -1;
               return;
            }
            set.remove(other);
            if (set.size() <= 1) {
               this.one[root] = set.isEmpty() ? -1 : set.iterator().nextInt();
               this.many[root] = null;
            }
         }

         int[] values(int root) {
            return this.many[root] != null ? this.many[root].toIntArray() : this.one[root] < 0 ? EMPTY : new int[]{this.one[root]};
         }

         /**
          * Rewrites every conflict of the absorbed root so both sides now name the surviving root,
          * then clears the absorbed root's entries.
          */
         void absorb(int from, int into) {
            for (int other : values(from)) {
               remove(other, from);
               add(other, into);
               add(into, other);
            }
            this.one[from] = -1;
            this.many[from] = null;
         }
      }

      /**
       * Uses ROUTE_FULL in both directions, which each solid sheet then clamps to
       * DETACHED_CONTEXT_Y16.
       */
      public Selection select(int view) {
         return select(view, ROUTE_FULL, ROUTE_FULL);
      }

      public Selection select(int view, int above, int below) {
         return select(view, above, below, null);
      }

      /**
       * Picks the solid floor in the support's column nearest the feet, with feet from one below
       * the floor to 24 above it and inside its air bounds, minAir widened by one; earlier
       * insertion wins a tie. With feet at 100 and floors at 96 and 80, both fit by gap and 96
       * wins if its air covers 100. The result is re-resolved by key so it names the node allows()
       * would.
       */
      private int supportedNode(Support support) {
         if (support == null) {
            return -1;
         }
         int best = -1;
         long distance = Long.MAX_VALUE;
         for (int node = this.supports.get(xz(support.x, support.z)); node >= 0;
              node = this.nextInWorldColumn[node]) {
            Floor floor = this.nodes.get(node);
            if (!floor.fluid) {
               long gap = (long) support.feetY16 - floor.floor;
               if (gap >= -1L && gap <= 24L
                  && support.feetY16 >= floor.minAir - 1L && support.feetY16 < floor.maxAir
                  && Math.abs(gap) < distance) {
                  best = node;
                  distance = Math.abs(gap);
               }
            }
         }
         if (best < 0) return -1;
         Floor found = this.nodes.get(best);
         return node(found.page, found.column, found.floor, found.minAir, found.maxAir);
      }

      /**
       * True when some solid height lies 25 to 191 above or below the view. The searches find the
       * highest height at or below view - 25 and the lowest at or above view + 25; for view 100
       * and heights 0 and 60, the lower search lands on 60, which is 40 away, so the result is
       * true.
       */
      private boolean needsRoutes(int view) {
         int lower = Arrays.binarySearch(this.solidHeights, view - 25);
         int upper = Arrays.binarySearch(this.solidHeights, view + 25);
         if (lower < 0) lower = -lower - 2;
         if (upper < 0) upper = -upper - 1;
         return lower >= 0 && (long) view - this.solidHeights[lower] < DETACHED_CONTEXT_Y16
            || upper < this.solidHeights.length && (long) this.solidHeights[upper] - view < DETACHED_CONTEXT_Y16;
      }

      /**
       * Group number when routes are not needed, so supports anywhere on one sheet share a cache
       * entry; otherwise the node itself, or -1 without support.
       */
      private int supportIdentity(int view, Support support) {
         int node = supportedNode(support);
         return node >= 0 && !needsRoutes(view) ? this.membership[node] : node;
      }

      public Selection select(int view, int above, int below, Support support) {
         if (above < 0 || below < 0) throw new IllegalArgumentException("Negative cave context range");
         int supported = supportedNode(support);
         int supportedGroup = supported < 0 ? -1 : this.membership[supported];
         SelectionKey key = new SelectionKey(view, above, below, supportIdentity(view, support));
         // get also refreshes this entry's place in the access order.
         Selection cached = this.selections.get(key);
         if (cached != null) return cached;
         boolean[] active = new boolean[this.groups.size()];
         boolean[] visited = new boolean[this.groups.size()];
         Score[] scores = new Score[this.groups.size()];
         int[] aboveRange = new int[this.groups.size()];
         int[] belowRange = new int[this.groups.size()];

         for (int i = 0; i < this.groups.size(); i++) {
            Floor first = this.groups.get(i).get(0);
            // A fluid group holds a single node, so its first floor describes it; open fluid, with
            // an unknown or deep top, keeps the caller's full ranges while every other sheet is
            // clamped to DETACHED_CONTEXT_Y16.
            boolean openFluid = first.fluid && (!first.upperKnown || first.maxAir - first.floor >= DETACHED_CONTEXT_Y16);
            aboveRange[i] = openFluid ? above : Math.min(above, DETACHED_CONTEXT_Y16);
            belowRange[i] = openFluid ? below : Math.min(below, DETACHED_CONTEXT_Y16);
            scores[i] = score(this.groups.get(i), view, aboveRange[i], belowRange[i]);
         }
         for (int start = 0; start < this.groups.size(); start++) {
            if (visited[start]) continue;
            // A sheet without conflicts stands alone and is shown whenever it has any floor in
            // range.
            if (this.conflicts.get(start).isEmpty()) {
               visited[start] = true;
               active[start] = scores[start].count > 0;
               continue;
            }
            // Breadth-first walk over the conflict graph collects every sheet linked to start
            // directly or through other stacked sheets.
            List<Integer> component = new ArrayList<>();
            ArrayDeque<Integer> pending = new ArrayDeque<>();
            pending.add(start);
            visited[start] = true;
            while (!pending.isEmpty()) {
               int at = pending.removeFirst();
               component.add(at);
               for (int other : this.conflicts.get(at)) {
                  if (!visited[other]) {
                     visited[other] = true;
                     pending.add(other);
                  }
               }
            }
            // Order within a conflict component: the reader's own sheet first when it has eligible
            // floors, then the better Score, then the lower group number, which keeps the result
            // deterministic.
            component.sort((a, b) -> {
               int order = Boolean.compare(b == supportedGroup && scores[b].count > 0,
                  a == supportedGroup && scores[a].count > 0);
               if (order == 0) order = scores[a].compareTo(scores[b]);
               if (order == 0) order = Integer.compare(a, b);
               return order;
            });
            // Empty scores sort last, so a winner with count 0 means nothing in the component can
            // be shown.
            int winner = component.get(0);
            if (scores[winner].count == 0) continue;
            int anchor = anchor(this.groups.get(winner), view, aboveRange[winner], belowRange[winner]);
            // Greedily activates, in sorted order, each non-empty sheet whose anchor lies within
            // 24 of the winner's and which conflicts with no sheet already active; the winner is
            // always taken because nothing in its component is active yet.
            for (int sheet : component) {
               if (scores[sheet].count == 0
                  || sheet != winner && Math.abs((long) anchor(this.groups.get(sheet), view, aboveRange[sheet], belowRange[sheet]) - anchor) > 24L) {
                  continue;
               }
               boolean blocked = false;
               for (int other : this.conflicts.get(sheet)) {
                  if (active[other]) {
                     blocked = true;
                     break;
                  }
               }
               if (!blocked) active[sheet] = true;
            }
         }
         // Route costs are computed only when a detached level is near the view; without a support
         // floor they stay null.
         Selection result = new Selection(this, active, view, above, below, supported, aboveRange, belowRange,
            needsRoutes(view) ? routeDistances(supported, view) : null);
         this.selections.put(key, result);
         this.selectionBytes += result.bytes();
         // Evicts least recently used selections while more than 64 are cached or they total over
         // 8 MiB, but never the last one, which is the result just added.
         while (this.selections.size() > 1 && (this.selections.size() > 64 || this.selectionBytes > (8L << 20))) {
            Iterator<Map.Entry<SelectionKey, Selection>> oldest = this.selections.entrySet().iterator();
            this.selectionBytes -= oldest.next().getValue().bytes();
            oldest.remove();
         }
         return result;
      }

      /**
       * Dijkstra from the support node over solid floors; a queue entry whose cost no longer
       * matches the best known cost is stale and skipped. A negative start gives null, which alpha
       * treats as unreachable.
       */
      private RouteCosts routeDistances(int start, int view) {
         if (start < 0) {
            return null;
         }
         Map<Integer, Integer> costs = new HashMap<>();
         costs.put(start, 0);
         PriorityQueue<Edge> pending = new PriorityQueue<>(Comparator.comparingInt(Edge::cost));
         pending.add(new Edge(start, 0));
         while (!pending.isEmpty()) {
            Edge at = pending.remove();
            if (at.cost != costs.getOrDefault(at.node, Integer.MAX_VALUE)) {
               continue;
            }
            Floor floor = this.nodes.get(at.node);
            routeNeighbour(floor, floor.x - 1, floor.z, at.cost, view, costs, pending);
            routeNeighbour(floor, floor.x + 1, floor.z, at.cost, view, costs, pending);
            routeNeighbour(floor, floor.x, floor.z - 1, at.cost, view, costs, pending);
            routeNeighbour(floor, floor.x, floor.z + 1, at.cost, view, costs, pending);
         }
         return new RouteCosts(costs);
      }

      /**
       * Steps onto a solid floor in the neighbouring column if the rise is at most 16 and both
       * share at least BODY_Y16 of air. A step costs 16 plus twice the rise, so climbing 8 costs
       * 32; targets 192 or more from the view and costs past ROUTE_LIMIT are never recorded, which
       * bounds the search.
       */
      private void routeNeighbour(Floor from, int x, int z, int previousCost, int view,
                                  Map<Integer, Integer> costs, PriorityQueue<Edge> pending) {
         if (from.fluid) return;
         for (int node = this.supports.get(xz(x, z)); node >= 0; node = this.nextInWorldColumn[node]) {
            Floor to = this.nodes.get(node);
            long rise = Math.abs((long) from.floor - to.floor);
            if (to.fluid || rise > 16
               || Math.min(from.maxAir, to.maxAir) - Math.max(from.floor, to.floor) < BODY_Y16) {
               continue;
            }
            int cost = previousCost + 16 + (int) (rise * 2);
            if (Math.abs((long) to.floor - view) >= DETACHED_CONTEXT_Y16 || cost > ROUTE_LIMIT
               || cost >= costs.getOrDefault(node, Integer.MAX_VALUE)) {
               continue;
            }
            costs.put(node, cost);
            pending.add(new Edge(node, cost));
         }
      }

      /**
       * Eligible when no more than above over the view and no more than below under it; a floor at
       * the view height always qualifies.
       */
      private static boolean eligible(Floor f, int view, int above, int below) {
         long delta = (long) f.floor - view;
         return delta <= above && -delta <= below;
      }

      /**
       * Summarises a sheet's eligible floors: their count, whether any has air around the view,
       * the distance to the nearest such floor or else to the nearest floor, and how many of those
       * air floors lie within 24. Distances up to 24 are flattened to 0 so near floors compare
       * equal.
       */
      private static Score score(List<Floor> group, int view, int above, int below) {
         int count = 0;
         int inside = 0;
         int close = 0;
         long anyDistance = Long.MAX_VALUE;
         long insideDistance = Long.MAX_VALUE;
         for (Floor f : group) {
            if (!eligible(f, view, above, below)) {
               continue;
            }
            count++;
            long distance = Math.abs((long) f.floor - view);
            anyDistance = Math.min(anyDistance, distance);
            if (f.minAir <= view && view < f.maxAir) {
               inside++;
               insideDistance = Math.min(insideDistance, distance);
               if (distance <= 24L) {
                  close++;
               }
            }
         }
         long distance = inside > 0 ? insideDistance : anyDistance;
         return new Score(count, inside > 0 ? 0 : 1, distance <= 24L ? 0 : distance, close);
      }

      /**
       * Lower sorts first: any non-empty score beats an empty one, then air 0 beats 1, then
       * smaller distance, then a higher share of close floors compared by cross-multiplying, then
       * more close floors. For 3 of 4 close against 5 of 10, the compared products are 20 and 30,
       * so 3 of 4 wins.
       */
      private record Score(int count, int air, long distance, int close) implements Comparable<Score> {
         @Override
         public int compareTo(Score other) {
            if (this.count == 0 || other.count == 0) {
               return Boolean.compare(this.count == 0, other.count == 0);
            }
            int result = Integer.compare(this.air, other.air);
            if (result == 0) result = Long.compare(this.distance, other.distance);
            if (result == 0) result = Long.compare((long) other.close * this.count, (long) this.close * other.count);
            if (result == 0) result = Integer.compare(other.close, this.close);
            return result;
         }
      }

      /**
       * Height of the eligible floor in the nearest 32-unit distance bucket, preferring the most
       * eligible floors within 16 of it, then the closer height. With view 100, two floors at 90
       * and five at 110, both are in bucket 0; 110 has five nearby against two, so 110 is
       * returned. Callers pass only sheets with eligible floors, since firstKey throws on an empty
       * map.
       */
      private static int anchor(List<Floor> group, int view, int above, int below) {
         TreeMap<Integer, Integer> counts = new TreeMap<>();
         for (Floor f : group) {
            if (eligible(f, view, above, below)) {
               counts.merge(f.floor, 1, Integer::sum);
            }
         }
         int best = counts.firstKey();
         int bestCount = -1;
         long bestBucket = Long.MAX_VALUE;
         long bestDistance = Long.MAX_VALUE;
         for (int h : counts.keySet()) {
            long distance = Math.abs((long) h - view);
            long bucket = distance / 32L;
            int nearby = 0;
            for (int n : counts.subMap(h - 16, true, h + 16, true).values()) {
               nearby += n;
            }
            if (bucket < bestBucket
               || bucket == bestBucket
                  && (nearby > bestCount || nearby == bestCount && distance < bestDistance)) {
               best = h;
               bestBucket = bucket;
               bestCount = nearby;
               bestDistance = distance;
            }
         }
         return best;
      }
   }

   /**
    * Route costs frozen into two parallel arrays sorted by node and searched by binary search; get
    * gives Integer.MAX_VALUE for a node the walk never reached.
    */
   private static final class RouteCosts {
      private final int[] nodes;
      private final int[] costs;

      private RouteCosts(Map<Integer, Integer> reached) {
         this.nodes = reached.keySet().stream().mapToInt(Integer::intValue).sorted().toArray();
         this.costs = new int[this.nodes.length];
         for (int i = 0; i < this.nodes.length; i++) this.costs[i] = reached.get(this.nodes[i]);
      }

      int get(int node) {
         int at = Arrays.binarySearch(this.nodes, node);
         return at < 0 ? Integer.MAX_VALUE : this.costs[at];
      }

      /**
       * Two ints per reached node.
       */
      long bytes() {
         return 8L * this.nodes.length;
      }
   }

   /**
    * Result of one select call, tied to the Index that built it; active and both range arrays are
    * indexed by group number.
    */
   public static final class Selection {
      private final Index index;
      private final boolean[] active;
      private final int view;
      private final int above;
      private final int below;
      private final int supported;
      private final int[] aboveRange;
      private final int[] belowRange;
      private final RouteCosts routeCosts;

      private Selection(Index index, boolean[] active, int view, int above, int below, int supported,
                        int[] aboveRange, int[] belowRange, RouteCosts routeCosts) {
         this.index = index;
         this.active = active;
         this.view = view;
         this.above = above;
         this.below = below;
         this.supported = supported;
         this.aboveRange = aboveRange;
         this.belowRange = belowRange;
         this.routeCosts = routeCosts;
      }

      /**
       * True when this selection also answers the given parameters, comparing the support the same
       * way the cache key does.
       */
      public boolean matches(int view, int above, int below, Support support) {
         return this.view == view && this.above == above && this.below == below
            && (this.index.needsRoutes(view)
               ? this.supported == this.index.supportedNode(support)
               : (this.supported < 0 ? -1 : this.index.membership[this.supported]) == this.index.supportIdentity(view, support));
      }

      private long bytes() {
         // Estimate for the cache budget: one boolean and two ints per group, plus the route
         // costs.
         return 9L * this.active.length + (this.routeCosts == null ? 0 : this.routeCosts.bytes());
      }

      /**
       * Visible only when the key resolves to an indexed node, that node's sheet is active, and
       * the floor lies within the sheet's clamped ranges.
       */
      public boolean allows(int page, int column, int floor, int minAir, int maxAir) {
         int node = this.index.node(page, column, floor, minAir, maxAir);
         int group = node < 0 ? -1 : this.index.membership[node];
         long delta = floor - (long) this.view;
         return group >= 0 && this.active[group]
            && delta <= this.aboveRange[group]
            && -delta <= this.belowRange[group];
      }

      public boolean allows(Floor floor) {
         return allows(floor.page, floor.column, floor.floor, floor.minAir, floor.maxAir);
      }

      public int alpha(int page, int column, int floor, int minAir, int maxAir) {
         int node = this.index.node(page, column, floor, minAir, maxAir);
         return node < 0 ? 0 : alpha(node, floor);
      }

      /**
       * Inactive sheets give 0. Fluid floors and floors within 24 of the view keep the plain
       * height fade; others are dimmed by route affinity, 255 up to ROUTE_FULL, 160 from
       * ROUTE_LIMIT or when unreached, linear between. Route 768 gives 160 + 256 * 95 / 512 = 207,
       * so a height alpha of 255 becomes 207.
       */
      private int alpha(int node, int floor) {
         int group = this.index.membership[node];
         if (!this.active[group]) {
            return 0;
         }
         int heightAlpha = contextAlpha(floor, this.view, this.aboveRange[group], this.belowRange[group]);
         if (this.index.nodes.get(node).fluid || Math.abs((long) floor - this.view) <= 24L) {
            return heightAlpha;
         }
         int route = this.routeCosts == null ? Integer.MAX_VALUE : this.routeCosts.get(node);
         int affinity = route <= ROUTE_FULL ? 255
            : route >= ROUTE_LIMIT ? 160
               : 160 + (ROUTE_LIMIT - route) * 95 / ROUTE_FULL;
         return heightAlpha * affinity / 255;
      }

      public int alpha(Floor floor) {
         return alpha(floor.page, floor.column, floor.floor, floor.minAir, floor.maxAir);
      }

      /**
       * One entry per page node in insertion order: bit 256 marks allowed and the low eight bits
       * hold the alpha from 0 to 255; an unknown page gives an empty array.
       */
      public short[] pageVisibility(int page) {
         Index.PageNodes found = this.index.pageNodes.get(page);
         if (found == null) {
            return new short[0];
         }
         IntArrayList nodeIndices = found.nodes;
         short[] result = new short[nodeIndices.size()];
         for (int i = 0; i < result.length; i++) {
            int node = nodeIndices.getInt(i);
            Floor floor = this.index.nodes.get(node);
            // With aliased keys the stored node may differ from the one allows() resolves to, so
            // the key lookup is repeated to keep both answers in agreement.
            if (this.index.aliasedKeys) node = this.index.node(floor.page, floor.column, floor.floor, floor.minAir, floor.maxAir);
            // Same visibility test as allows(...).
            int group = this.index.membership[node];
            long delta = (long) floor.floor - this.view;
            boolean allowed = this.active[group]
               && delta <= this.aboveRange[group]
               && -delta <= this.belowRange[group];
            result[i] = (short) ((allowed ? 256 : 0) | alpha(node, floor.floor));
         }
         return result;
      }
   }

   /**
    * Sort key where smaller is better, or Long.MAX_VALUE outside the range: floors whose air holds
    * the view come first, then smaller height distance, then the view's distance from the observed
    * span, capped below one unit of height distance. View 100, floor 90 with air 80 to 120 and
    * observed 95 to 99 gives 0 + 10 * 65536 + 2 = 655362.
    */
   public static long rank(int floor, int minAir, int maxAir, int view, int above, int below,
                           int observedMin, int observedMax) {
      long delta = (long) floor - view;
      if (delta > above || -delta > below) {
         return Long.MAX_VALUE;
      }
      long group = minAir <= view && view < maxAir ? 0 : 1;
      long witnessDistance = view < observedMin ? (long) observedMin - view
         : view >= observedMax ? (long) view - observedMax + 1 : 0;
      return group * 1_000_000_000L
         + Math.abs(delta) * 65_536L
         + Math.min(65_535, witnessDistance);
   }

   /**
    * Opacity by height distance: 255 until range minus tail, then a linear fade to 0 at range,
    * where tail is a quarter of range clamped to 16..128. With range 192 the tail is 48, so
    * distance 144 gives 255 and 168 gives 24 * 255 / 48 = 127; a zero range still shows a floor
    * exactly at the view.
    */
   public static int contextAlpha(int floor, int view, int above, int below) {
      long delta = (long) floor - view;
      long distance = Math.abs(delta);
      int range = delta >= 0 ? above : below;
      if (distance >= range) {
         return distance == 0 ? 255 : 0;
      }
      int tail = Math.max(16, Math.min(128, range / 4));
      if (distance <= range - tail) {
         return 255;
      }
      return (int) Math.max(0, Math.min(255, ((long) range - distance) * 255 / tail));
   }
}
