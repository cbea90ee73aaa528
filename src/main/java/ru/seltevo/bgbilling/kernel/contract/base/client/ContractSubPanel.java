package ru.seltevo.bgbilling.kernel.contract.base.client;


// SKELETON
public abstract class ContractSubPanel extends javax.swing.JPanel
{
}
