package com.evmefen.image;

/**
 * Frammento di una risorsa presente nei metadati di un'immagine, dove e' presente il [buffer] <code>buf</code>
 * che contiene tale risorsa.
 * E' solo un magazzino di dati, non ha metodi di utilita'.
 */
public class PsResourceFragment
	{
	/**
	 * @serial offset all'interno del file originale dal quale e' stato preso il buffer <code>buf</code>
	 * che contiene da qualche parte la risorsa alla quale sono associati i metadati fra cui e' presente
	 * l'oggetto {@link PsResourceFragment}.
	 */
	long fileOffset;

	/**
	 * @serial buffer contenente una risorsa.
	 */
	byte[] buf;


	public PsResourceFragment (long fileOffset, byte[] buf)
		{
		this.fileOffset = fileOffset;
		this.buf = buf;
		}
	}
