/*
 * Supplies charset details for a connection by reading encoding names from the settings properties
 * on every call, with no caching, so later property changes show up. It also offers plain getters
 * for the owner, settings, metadata source and type info given at construction. The base class
 * receives the owner's core context together with the catalog and encoding mode.
 */
package IxriRo;

import java.nio.charset.Charset;

final class CharsetSettings extends BaseCharsetInfo {

	private final ByteSink metadataSource;

	private final ParentConnection owner;

	private final ConnectionSettings6 settings;

	private final TypeInfoProvider typeInfo;

	public CharsetSettings(ParentConnection owner,
			ConnectionSettings6 settings, String catalog,
			EncodingMode encoding, ByteSink metadataSource,
			TypeInfoProvider typeInfo) {
		super(owner.core.getContext(),
				catalog,
				encoding);
		this.owner = owner;
		this.settings = settings;
		this.metadataSource = metadataSource;
		this.typeInfo = typeInfo;
	}

	@Override
	public Charset getPrimaryCharset() {
		// When forName yields null for the primary name, the default charset is used;
		// getPrimaryCharBits repeats the same lookup and falls back to 8 bits, so the two results
		// stay consistent.
		final EncodingInfo enc = EncodingInfo
				.forName(settings.properties.get(CharsetKeys.PRIMARY));
		if (enc == null) {
			return EncodingInfo.DEFAULT_CHARSET;
		}
		return enc.getCharset();
	}

	@Override
	public int getPrimaryCharBits() {
		final EncodingInfo enc = EncodingInfo
				.forName(settings.properties.get(CharsetKeys.PRIMARY));
		if (enc == null) {
			return 8;
		}
		return enc.getCharBits();
	}

	@Override
	public Charset getSecondaryCharset() {
		String name = settings.properties
				.get(CharsetKeys.SECONDARY);
		// A secondary name that counts as empty falls back to the secondary fallback key. If that
		// name also resolves to nothing, the default charset is returned.
		if (StringUtils.isEmpty(name)) {
			name = settings.properties
					.get(CharsetKeys.SECONDARY_FALLBACK);
		}
		final EncodingInfo enc = EncodingInfo.forName(name);
		if (enc != null) {
			return enc.getCharset();
		}
		return EncodingInfo.DEFAULT_CHARSET;
	}

	@Override
	public int getSecondaryCharBits() {
		// Same name chain as getSecondaryCharset, but it yields the character width instead,
		// defaulting to 8 bits.
		String name = settings.properties
				.get(CharsetKeys.SECONDARY);
		if (StringUtils.isEmpty(name)) {
			name = settings.properties
					.get(CharsetKeys.SECONDARY_FALLBACK);
		}
		final EncodingInfo enc = EncodingInfo.forName(name);
		if (enc != null) {
			return enc.getCharBits();
		}
		return 8;
	}

	@Override
	public ByteSink getMetadataSource() {
		return metadataSource;
	}

	@Override
	public ParentConnection getOwner() {
		return this.owner;
	}

	@Override
	public ConnectionSettings6 getSettings() {
		return this.settings;
	}

	@Override
	public TypeInfoProvider getTypeInfo() {
		return this.typeInfo;
	}

}
