/*
 * Generates the bytecode of a plain bean class with ASM: a public no-argument constructor plus,
 * for each FieldInfo, a private field with a public getter and setter. The returned bytes must
 * still be defined by a class loader before the class can be used.
 */
package com.fensavik.core.asm;

import com.fensavik.core.ext.UtilTools;

import java.util.List;

import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;

/**
 * 用ASM生成简单bean类：每个字段一个属性及其get、set方法
 */
public class BaseBeanAsm extends BaseBean implements Opcodes {

	@Override
	public byte[] createBeanClass(String className, List<FieldInfo> fieldinfos) {
		// ASM wants the internal form of the name, so com.a.Bean becomes com/a/Bean.
		String internalName = className.replace('.', '/');
		// COMPUTE_MAXS makes ASM work out the stack and local sizes, which is why each visitMaxs
		// passes zeros.
		ClassWriter cw = new ClassWriter(ClassWriter.COMPUTE_MAXS);
		cw.visit(V1_8, ACC_PUBLIC + ACC_SUPER, internalName, null, "java/lang/Object", null);

		MethodVisitor mv = cw.visitMethod(ACC_PUBLIC, "<init>", "()V", null, null);
		mv.visitCode();
		mv.visitVarInsn(ALOAD, 0);
		// The constructor must call Object's constructor on this before returning.
		mv.visitMethodInsn(INVOKESPECIAL, "java/lang/Object", "<init>", "()V", false);
		mv.visitInsn(RETURN);
		mv.visitMaxs(0, 0);
		mv.visitEnd();

		for (FieldInfo info : fieldinfos) {
			String name = info.getName();
			// For example, String gives Ljava/lang/String;, and a field named age gets getAge and
			// setAge; an empty name makes firstUpperString throw.
			String desc = Type.getDescriptor(info.getType());
			String methodName = UtilTools.firstUpperString(name);
			cw.visitField(ACC_PRIVATE, name, desc, null, null).visitEnd();

			mv = cw.visitMethod(ACC_PUBLIC, "get" + methodName, "()" + desc, null, null);
			mv.visitCode();
			mv.visitVarInsn(ALOAD, 0);
			mv.visitFieldInsn(GETFIELD, internalName, name, desc);
			mv.visitInsn(ARETURN);
			mv.visitMaxs(0, 0);
			mv.visitEnd();

			mv = cw.visitMethod(ACC_PUBLIC, "set" + methodName, "(" + desc + ")V", null, null);
			mv.visitCode();
			mv.visitVarInsn(ALOAD, 0);
			mv.visitVarInsn(ALOAD, 1);
			mv.visitFieldInsn(PUTFIELD, internalName, name, desc);
			mv.visitInsn(RETURN);
			mv.visitMaxs(0, 0);
			mv.visitEnd();
		}
		cw.visitEnd();
		return cw.toByteArray();
	}
}
