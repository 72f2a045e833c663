/*
 * Message with three fields, a version, params and a byte value, built on HolderTarget; its shared
 * default instance is registered once in the static block. dispatch answers HolderTarget's
 * numbered requests, returning new instances, builders, the default instance, the field schema or
 * a lazily created parser.
 */
package unnamed;

public final class KeysetProto extends HolderTarget {
   public static final int KEY_VALUE_FIELD_NUMBER = 3;
   public static final int PARAMS_FIELD_NUMBER = 2;
   private static volatile MessageParser PARSER = null;
   public static final int VERSION_FIELD_NUMBER = 1;
   private static final KeysetProto DEFAULT_INSTANCE;
   private KeyParams params_;
   private int version_;
   private ByteSequence keyValue_ = ByteSequence.EMPTY;

   static {
      KeysetProto defaultInstance = new KeysetProto();
      DEFAULT_INSTANCE = defaultInstance;
      HolderTarget.registerDefault(KeysetProto.class, defaultInstance);
   }

   public static KeysetProtoBuilder newBuilder() {
      return (KeysetProtoBuilder)DEFAULT_INSTANCE.createBuilder();
   }

   public static KeysetProto getDefaultInstance() {
      return DEFAULT_INSTANCE;
   }

   public final int getVersion() {
      return this.version_;
   }

   public final void setKeyValue(LiteralByteSequence keyValue) {
      this.keyValue_ = keyValue;
   }

   public final void setParams(KeyParams params) {
      // getClass is a null check, so a null params throws NullPointerException before the field
      // changes.
      params.getClass();
      this.params_ = params;
   }

   public final void clearVersion() {
      this.version_ = 0;
   }

   @Override
   public final Object dispatch(int method) {
      // Cases follow the ordinal of method; any other ordinal goes to
      // HmacKeyManager.throwUnsupported and yields null only if that returns.
      switch(MiscUtils.ordinalOf(method)) {
         case 0:
            return (byte)1;
         case 1:
            return null;
         case 2:
            // Names are listed in field-number order (1, 2, 3) and must match the field names
            // declared above.
            Object[] fields = new Object[]{"version_", "params_", "keyValue_"};
            return new SchemaInfo(DEFAULT_INSTANCE, "", fields);
         case 3:
            return new KeysetProto();
         case 4:
            return new KeysetProtoBuilder(DEFAULT_INSTANCE);
         case 5:
            return DEFAULT_INSTANCE;
         case 6:
            // Double-checked lazy creation: PARSER is volatile, so the lock is taken only until
            // the first parser is published, and every caller then gets that one instance.
            MessageParser parser = PARSER;
            if (parser == null) {
               synchronized(KeysetProto.class) {
                  parser = PARSER;
                  if (parser == null) {
                     parser = new DefaultMessageParser();
                     PARSER = parser;
                  }
               }
               return parser;
            }

            return parser;
         default:
            HmacKeyManager.throwUnsupported();
            return null;
      }
   }

   public final ByteSequence getKeyValue() {
      return this.keyValue_;
   }

   public final KeyParams getParams() {
      KeyParams params = this.params_;
      KeyParams result = params;
      // An unset params reads back as KeyParams' default instance rather than null.
      if (params == null) {
         result = KeyParams.getDefaultInstance();
      }

      return result;
   }
}
