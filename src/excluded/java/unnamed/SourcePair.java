/*
 * Holds a fixed SourceNode and SinkNode and returns them through BasePair's getSource and getSink
 * overrides.
 */
package unnamed;

public final class SourcePair extends BasePair {
   public final SourceNode source;
   public final SinkNode sink;

   public SourcePair(SourceNode source, SinkNode sink) {
      this.source = source;
      this.sink = sink;
   }

   @Override
   public final SinkNode getSink() {
      return this.sink;
   }

   @Override
   public final SourceBase getSource() {
      return this.source;
   }
}
