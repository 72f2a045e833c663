/*
 * Collects the parts of a version 3 TBSCertificate in public fields and, once the mandatory ones
 * are set, assembles them into a TbsCertificate sequence.
 */
package unnamed;

public final class TbsCertificateBuilder {
   public TaggedValue version;
   public AsnInteger serialNumber;
   public AlgorithmId signature;
   public DistinguishedName issuer;
   public Time notBefore;
   public Time notAfter;
   public DistinguishedName subject;
   public PublicKeyInfo subjectPublicKeyInfo;
   public ExtensionList extensions;
   public boolean allowEmptySubject;

   public final TbsCertificate build() {
      // Every field except version and extensions is required, and subject may be null only when
      // allowEmptySubject is true. Otherwise throwIllegalState is called, and null results only if
      // it returns.
      if (this.serialNumber != null && this.signature != null && this.issuer != null && this.notBefore != null && this.notAfter != null && (this.subject != null || this.allowEmptySubject) && this.subjectPublicKeyInfo != null) {
         // Elements go in the fixed TBSCertificate order: version, serial number, signature
         // algorithm, issuer, validity, subject, public key info, then extensions.
         ElementVector elements = new ElementVector(10);
         elements.add(this.version);
         elements.add(this.serialNumber);
         elements.add(this.signature);
         elements.add(this.issuer);
         // Validity is its own two-element sequence of notBefore followed by notAfter.
         ElementVector validity = new ElementVector(2);
         validity.add(this.notBefore);
         validity.add(this.notAfter);
         SequenceValue validitySequence = new SequenceValue(validity, (byte) 0);
         validitySequence.cachedLength = -1;
         elements.add(validitySequence);
         Encodable subject = this.subject;
         Encodable subjectValue = subject;
         if (subject == null) {
            // A missing subject is encoded as an empty sequence.
            subjectValue = new SequenceValue((byte) 0);
         }

         elements.add(subjectValue);
         elements.add(this.subjectPublicKeyInfo);
         ExtensionList extensions = this.extensions;
         if (extensions != null) {
            // Extensions are wrapped under tag number 3 and added only when present.
            elements.add(new TaggedValue(true, 3, extensions, (byte) 1));
         }

         SequenceValue sequence = new SequenceValue(elements, (byte) 0);
         sequence.cachedLength = -1;
         return TbsCertificate.fromSequence(sequence);
      } else {
         HmacKeyManager.throwIllegalState("not all mandatory fields set in V3 TBScertificate generator");
         return null;
      }
   }
}
