package seltato;

/**
 * Content that a ContentInfo keeps as it is instead of parsing it by its content type.
 */
public abstract class OtherContent extends Asn1Object
{
}
