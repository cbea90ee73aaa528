package ru.seltevo.bgbilling.kernel.contract.base.client;


// SKELETON
public abstract class ContractPanel extends javax.swing.JPanel
{
}
