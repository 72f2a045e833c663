package unnamed;

import java.util.Collections;
import java.util.List;

public abstract class ListFieldSchema {
  public static final ArrayListFactory ARRAY_LIST_FACTORY = new ArrayListFactory();
  public static final LazyListFactory LAZY_LIST_FACTORY = new LazyListFactory();

  /** Makes the list stored at the given offset of the message immutable. */
  public void makeImmutable(Object message, long offset) {
    // The list is read straight from the field at the given offset.
    List list = (List) UnsafeAccess.getObject(message, offset);
    List immutable;
    if (list instanceof ViewableList) {
      immutable = ((ViewableList) list).unmodifiableView();
    } else if (ArrayListFactory.UNMODIFIABLE_LIST_CLASS.
            isAssignableFrom(list.getClass())) {
      // Already unmodifiable.
      return;
    } else if ((list instanceof NonBoxingList)
            && (list instanceof ProtoList)) {
      // Lists that are both NonBoxingList and ProtoList are frozen in place by clearing the flag.
      // The field itself is not rewritten.
      AbstractProtoList lazyList = (AbstractProtoList) (ProtoList) list;
      if (lazyList.mutable) {
        lazyList.mutable = false;
      }
      return;
    } else {
      immutable = Collections.unmodifiableList(list);
    }
    // The argument order here is (offset, message, value), unlike getObject(message, offset).
    UnsafeAccess.putObject(offset, message, immutable);
  }

  /** Copies the list from source message to target. If target already has a list, concatenates. */
  public void mergeList(long offset, Object target, Object source) {
    List other = (List) UnsafeAccess.getObject(source, offset);
    // merged is the target's mutable list; the source size serves as its expected size.
    List merged = ArrayListFactory.mutableListAt(other.size(),
            offset,
            target);

    int targetSize = merged.size();
    int sourceSize = other.size();
    // The source is copied only when both lists are nonempty.
    if (targetSize > 0 && sourceSize > 0) {
      merged.addAll(other);
    }

    // When the target is empty, the source list object itself is stored, so both messages share
    // one list.
    List toWrite = (targetSize > 0) ?
            merged :
            other;
    UnsafeAccess.putObject(offset, target, toWrite);
  }

  /** Get a mutable list at the given field, with an expected list size of 10. */
  public List mutableListAt(
          Object message, long offset) {
    return ArrayListFactory.mutableListAt(10, offset, message);
  }
}
