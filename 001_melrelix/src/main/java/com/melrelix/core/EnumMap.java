/*
 * Builds a two-way lookup between two enum types by matching constant names, with optional
 * fallbacks for names that exist on only one side.
 */
package com.melrelix.core;

import java.util.HashMap;
import java.util.Map;

public class EnumMap<A extends Enum<A>,B extends Enum<B>>
{
	private Map<A,B> enumAtoB = new HashMap<A,B>();
	private Map<B,A> enumBtoA = new HashMap<B,A>();
	private A defaultA;
	private B defaultB;

	public EnumMap(Class<A> classA, Class<B> classB)
	{
		this(classA, classB, null, null);
	}

	/**
	 * Each constant is looked up in the other enum by its toString text. When there is no match,
	 * valueOf throws and the default for the other side is stored instead. With the two-argument
	 * constructor that default is null.
	 */
	public EnumMap(Class<A> classA, Class<B> classB, A defaultA, B defaultB)
	{
		this.defaultA = defaultA;
		this.defaultB = defaultB;
		for(A a: classA.getEnumConstants())
		{
			try
			{
				enumAtoB.put(a, Enum.valueOf(classB, a.toString()));
			}
			catch(IllegalArgumentException e)
			{
				enumAtoB.put(a, defaultB);
			}
		}
		for(B b: classB.getEnumConstants())
		{
			try
			{
				enumBtoA.put(b, Enum.valueOf(classA, b.toString()));
			}
			catch(IllegalArgumentException e)
			{
				enumBtoA.put(b, defaultA);
			}
		}
	}

	public B getB(A a)
	{
		// A null argument returns the default rather than doing a lookup.
		return a!=null ? enumAtoB.get(a) : defaultB;
	}

	public A getA(B b)
	{
		return b!=null ? enumBtoA.get(b) : defaultA;
	}
}
